/*
 * Builds and runs the in-game side panels. Each panel is a Dialog whose only content is a
 * custom-drawn Page view, and only one is open at a time. show(kind) closes whatever is open,
 * sizes and docks a window as a fraction of a 1024-unit logical width, and creates a Page for that
 * kind. The Page draws and hit-tests in those logical units, scaled to its real pixel size. User
 * intents leave through the Actions callbacks or the sibling panels. Game data is always read from
 * combat.state while holding the combat lock. dialog, page, map selection, PM thread and option
 * tab are shared fields on the enclosing object, so close() must run before a new page is built.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * One instance owns every menu subpanel and the single open Page. The constructor wires those
 * subpanels into the HUD, close() tears down the current panel, and dispose() ends everything.
 */
final class GameMenus {
    /**
     * Callbacks through which menus report what the user chose. Only move, use, leave, stat(int),
     * town, stop and options must be implemented; every other method defaults to doing nothing.
     */
    interface Actions {
        void move(int source, int destination);
        void use(long item);

        default void remove(int slot, long item, int destination, int kind) {}

        void leave(boolean regenerate);
        void stat(int index);

        /**
         * By default only single-point requests get through. For example, stat(2, 10, send) does
         * nothing unless an implementation overrides this method, while stat(2, 1, send) goes on
         * to the send-gated overload.
         */
        default void stat(int index, int amount, BooleanSupplier send) {
            if (amount == 1)
                stat(index, send);
        }

        /**
         * send acts as a gate: it is evaluated first, and stat(index) runs only when it returns
         * true.
         */
        default void stat(int index, BooleanSupplier send) {
            if (send.getAsBoolean())
                stat(index);
        }

        default void characterAction(int action, String one, int two) {}

        default void storeOpen() {}

        default void storeBuy(long item, int count) {}

        default void rightExchange(int operation, long mine, int rightMine,
                                   long targetId) {}

        default void rightView(int operation, long targetId, int rightFlag) {}

        default void merchant() {}

        default void vipBank() {}

        default void clanBank() {}

        default void partyInvite(String name) {}

        default void privateMessage(String recipient, String message) {}

        void town();
        void stop();
        void options();
    }

    /**
     * Index into optionNames of the tab that options() draws by itself with its own toggles,
     * instead of handing it to SettingsPane.
     */
    static final int COMBAT_TAB = 6;
    /**
     * Maps an option tab index to a SettingsPane.tab value; for example, tab 1 selects pane tab 9.
     * The -1 entry sits at COMBAT_TAB, which never reaches SettingsPane. The array has the same
     * length, 11, as optionNames.
     */
    static final int[] OPTION_CONTENT = {0, 9, 7, 2, 3, 1, -1, 4, 6, 5, 8};

    final Activity activity;
    final WorldCombat combat;
    final CombatHud hud;
    final SessionUiState session;
    final StatPointPanel statPanel;
    final CharacterPanel characterPanel;
    final WhisperPanel whispers;
    final PowerStorePanel storePanel;
    final DailyQuestPanel dailyPanel;
    final Actions actions;
    /**
     * dialog and page describe the panel currently shown, and both are null when nothing is open.
     * show() sets them; close() and the dismiss listener clear them.
     */
    Dialog dialog;
    Page page;
    /**
     * Either 1 or 10. It is set by the character panel's amount buttons before statPanel.show()
     * and read by repeatStat().
     */
    int statAmount = 1;
    int optionTab;

    /**
     * The subpanels get this instance so they can reach the shared state. The whisper panel, daily
     * panel and session are also stored on the HUD so the HUD can drive them without going through
     * this class.
     */
    GameMenus(Activity activity, WorldCombat combat, CombatHud hud, SessionUiState session, Actions actions) {
        this.activity = activity;
        this.combat = combat;
        this.hud = hud;
        this.session = session;
        this.actions = actions;
        statPanel = new StatPointPanel(this);
        characterPanel = new CharacterPanel(this);
        whispers = new WhisperPanel(this);
        hud.whisperPanel = whispers;
        storePanel = new PowerStorePanel(this);
        dailyPanel = new DailyQuestPanel(this);
        hud.dailyQuestPanel = dailyPanel;
        hud.session = session;
        // Shortcut handlers are installed only when the HUD has vital shortcuts. Index 4 toggles
        // GM turbo, 3 letters, 0 the store, 1 daily quests, and 2 and 5 the target search and
        // rank, but only when a target HUD exists. Any other index is ignored.
        if (hud.vitalShortcuts != null)
            hud.vitalShortcuts.action = index -> {
                if (index == 4) {
                    combat.toggleGmTurbo();
                } else if (index == 3)
                    hud.letterPanel.open();
                else if (index == 0)
                    storePanel.toggle();
                else if (index == 1)
                    dailyPanel.toggle();
                else if (index == 2 && hud.targetHud != null)
                    hud.targetHud.openSearch();
                else if (index == 5 && hud.targetHud != null)
                    hud.targetHud.openRank();
            };
    }

    /**
     * Map panel state. mapZone starts at -1 so the first loadMap always loads. A mapSelection of
     * -1 means no single spawn type is picked and every point passing the mob and NPC filters is
     * drawn. mapPage counts pages of 11 spawn types.
     */
    Bitmap map;
    MapSpawnCatalog mapCatalog;
    int mapPage;
    boolean mapMobs = true, mapNpcs = true;
    List<MapSpawnCatalog.Entry> mapPoints = Collections.emptyList();
    int mapSelection = -1;
    int mapZone = -1;
    String pmThread = "";
    String mapName = "Bir üçgene dokun";
    /**
     * Returns at once when the player's zone has not changed, so the selection and page survive
     * closing and reopening the map in the same zone. A zone change recycles the previous bitmap
     * and resets selection and paging. The spawn catalog is created once and then reused for every
     * zone.
     */
    void loadMap() {
        int zone = combat.state.zone;
        if (mapZone == zone)
            return;
        if (map != null)
            map.recycle();
        map = null;
        mapZone = zone;
        mapSelection = -1;
        mapPage = 0;
        if (mapCatalog == null)
            mapCatalog = new MapSpawnCatalog(activity);
        mapPoints = mapCatalog.zone(zone);
        // One map name uses the shared minimap asset; every other zone loads a per-map file named
        // after ZoneCatalog.map(zone).
        String asset = ZoneMap.map(zone).equals("14th_oldmoradon")
                ? "live/minimap.png"
                : "live/minimap-" + ZoneCatalog.map(zone) + ".png";
        // The stream is closed by try-with-resources. Any failure, including a missing asset, is
        // swallowed and leaves map null, which map() then draws as a plain box.
        try (InputStream input = PatchAssets.open(activity, asset)) {
            map = BitmapFactory.decodeStream(input);
        } catch (Exception ignored) {}
    }

    /**
     * Safe to call with nothing open. Subpanels and dialogs owned by the page are shut before the
     * main dialog. dialog is nulled before dismiss(), so the dismiss listener sees a different
     * current dialog and skips its own cleanup, calling only hud.clearPanel again.
     */
    void close() {
        statPanel.close();
        dailyPanel.hide();
        characterPanel.closeDialogs();
        if (storePanel != null)
            storePanel.close();
        if (page != null) {
            page.settingsPane.close();
            if (page.pmComposer != null)
                page.pmComposer.dismiss();
            if (page.brandEditor != null)
                page.brandEditor.dismiss();
            page.hold.stop();
            if (page.inventoryPanel != null)
                page.inventoryPanel.close();
        }
        if (dialog != null) {
            Dialog closing = dialog;
            dialog = null;
            hud.clearPanel(closing);
            closing.dismiss();
        }
        page = null;
    }

    /**
     * Disposes every subpanel, closes the open page, then recycles the map bitmap. Call it once,
     * when the menus are no longer needed.
     */
    void dispose() {
        dailyPanel.dispose();
        characterPanel.dispose();
        storePanel.dispose();
        whispers.dispose();
        close();
        if (map != null)
            map.recycle();
    }

    /**
     * Acts only while the inventory panel (kind 3) is open. The height is 328 logical units, or
     * 538 with the foldout shown. Because the inventory Page recomputes its logical size from its
     * pixel size, the redraw picks up the new window size.
     */
    void resizeInventory(boolean animationConfined) {
        if (page == null || page.kind != 3 || dialog == null)
            return;
        float height = 328 + (animationConfined ? 210 : 0);
        hud.panel(dialog, height);
        page.inventoryPanel.showFoldout(animationConfined);
        page.invalidate();
        hud.key = "";
    }

    /**
     * Acts as a toggle: asking for the kind already open closes it. Kind 20 never builds a Page
     * here and is handed entirely to the whisper panel. The map is reloaded before the toggle
     * check, so a zone change is picked up whenever kind 22 is requested.
     */
    void show(int kind) {
        if (kind == 20) {
            whispers.toggle();
            return;
        }
        if (kind == 22)
            loadMap();
        if (page != null && page.kind == kind) {
            close();
            return;
        }
        close();
        // Panel width as a fraction of the screen. Inventory gets 0.3203125 × 1024 = 328 logical
        // units, matching the base height resizeInventory passes to hud.panel. Options gets 0.43 ×
        // 1024 ≈ 440 units, and every unlisted kind gets 0.30.
        float fraction = kind == 26 ? .43f
                : kind == 23 ? .23f
                : kind == 21 ? .38f
                : kind == 3 ? .3203125f
                : kind == 22 ? .74f
                : kind == 20 ? .40f : .30f;
        int screen = activity.getResources().getDisplayMetrics().widthPixels;
        // Pixels per logical unit; a 2048-pixel-wide screen gives 2.0.
        float scale = screen / 1024f;
        // Any panel dialog the HUD holds is dismissed so two side panels never overlap.
        if (hud.dialog != null)
            hud.dialog.dismiss();
        dialog = new Dialog(activity);
        // Kinds 21 and 20 dock on the left and pass 0 here; every other kind passes its logical
        // width.
        hud.panel(dialog, kind == 21 || kind == 20 ? 0 : fraction * 1024);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The Page keeps this logical width and scales its drawing to whatever pixel width the
        // window actually gets.
        page = new Page(kind, 1024 * fraction);
        dialog.setContentView(page);
        // The captured dialog lets the listener check that it is still the current one. If close()
        // or a later show() has already replaced it, the newer page and dialog are left alone, but
        // hud.clearPanel still runs for the one being dismissed.
        Dialog opened = dialog;
        dialog.setOnDismissListener(closed -> {
            if (dialog == opened) {
                if (page != null)
                    page.settingsPane.close();
                if (page != null && page.inventoryPanel != null)
                    page.inventoryPanel.close();
                page = null;
                dialog = null;
            }
            hud.clearPanel(opened);
        });
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
        dialog.show();
        Window window = dialog.getWindow();
        // Once shown, the window neither dims the game nor takes focus, and it is not touch-modal,
        // so touches outside the panel still reach the game underneath.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.TOP | (kind == 21 || kind == 20 ? Gravity.LEFT : Gravity.RIGHT));
        // The height reserves 52 logical units at the bottom of the screen; at scale 2 that is 104
        // pixels.
        window.setLayout(Math.round(screen * fraction),
                this.activity.getResources().getDisplayMetrics().heightPixels
                        - Math.round(52 * scale));
        // Command, inventory, character and whisper panels start one panel width off their docked
        // edge (negative for the left-docked ones) and slide in over 180 ms.
        if (kind == 23 || kind == 3 || kind == 21 || kind == 20) {
            Page animated = page;
            animated.setTranslationX((kind == 21 || kind == 20 ? -1 : 1)
                    * screen * fraction);
            animated.animate().translationX(0).setDuration(180).start();
        }
    }

    /**
     * Classes are bucketed by code % 100, so 205 gives base 5 and "Warrior", and 112 gives base 12
     * and "Priest". Any base outside 1 to 12 falls back to a label that includes the full code.
     */
    static String job(int code) {
        int base = code % 100;
        if (base == 1 || base == 5 || base == 6)
            return "Warrior";
        if (base == 2 || base == 7 || base == 8)
            return "Rogue";
        if (base == 3 || base == 9 || base == 10)
            return "Mage";
        if (base == 4 || base == 11 || base == 12)
            return "Priest";
        return "Sınıf " + code;
    }

    /**
     * Only code 1 maps to Karus; every other value, including 0, yields El Morad.
     */
    static String nation(int code) {
        return code == 1 ? "Karus" : "El Morad";
    }

    /**
     * Panel content view. It draws in a logical space of width × height and scales the canvas to
     * its pixel size, and onTouchEvent maps touches back into the same space, so drawing and
     * hit-testing share one set of numbers.
     */
    final class Page extends View {
        final int kind;
        float width;
        float height;
        /**
         * Non-null only for kinds 22, 23, 25 and 26. The methods that use live without a null
         * check (map, commands, exitMenu, options, settingsFrame, shellButton, shellText) are
         * reached only for those kinds.
         */
        final LiveCanvas live;
        final InventoryPanel inventoryPanel;
        final HoldRepeat hold = new HoldRepeat(this);
        AlertDialog pmComposer, brandEditor;
        int pmScroll;

        Page(int kind, float width) {
            super(activity);
            this.kind = kind;
            this.width = width;
            live = kind == 22 || kind == 23 || kind == 25 || kind == 26
                    ? new LiveCanvas(activity, "current-shell-" + (kind == 22 ? "map"
                    : kind == 23 ? "command-rail"
                    : kind == 25 ? "exit" : "options")).watch(this)
                    : null;
            // settingsPane is declared further down, but field initialisers run before the
            // constructor body, so it already exists here.
            settingsPane.watch(this);
            inventoryPanel = kind == 3 ? new InventoryPanel(this, GameMenus.this)
                    : null;
            // Every kind except the inventory draws with a software layer.
            if (kind != 3)
                setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        /**
         * Losing window focus stops any hold-to-repeat in progress, so it does not keep firing
         * while the panel cannot receive the release.
         */
        @Override
        public void onWindowFocusChanged(boolean focused) {
            super.onWindowFocusChanged(focused);
            if (!focused)
                hold.stop();
        }

        /**
         * Touch tracking. downX and downY hold the press point and dragX and dragY the latest
         * point. moved latches once travel passes a threshold. dragging is the pressed slot or -1,
         * and dragId the item id at press time or 0. dragRevision and dragPage record the
         * inventory revision and bar page at press so a drop can detect changes. closeHeld marks a
         * press on the inventory close button, and statPressed a press on a stat row.
         */
        float dragX, dragY, downX, downY;
        long dragId;
        int dragging = -1, dragRevision, dragPage;
        boolean moved, closeHeld;
        int statPressed = -1;
        /**
         * Slot index to hit rectangle. Iteration follows insertion order, so slotAt returns the
         * first rectangle inserted that contains the point.
         */
        final Map<Integer, RectF> slots = new LinkedHashMap<>();

        /**
         * Stat rows exist only on the character panel's first tab; everywhere else this returns
         * -1.
         */
        int statAt(float x, float y) {
            return kind == 21 && characterPanel.tab == 0
                    ? characterPanel.charInfo.statAt(this, x, y) : -1;
        }

        /**
         * Permission is checked under the combat lock against the current snapshot, and a refusal
         * returns false. While the session reports a stat request as busy, nothing is sent. The
         * return is true only for single-point amounts, so a 10-point request never reports true.
         */
        boolean repeatStat(int index, BooleanSupplier send) {
            boolean allowed;
            synchronized (combat) {
                allowed = session.canStat(combat.state, index, statAmount);
            }
            if (!allowed)
                return false;
            if (!session.statBusy())
                actions.stat(index, statAmount, send);
            return statAmount == 1;
        }
        /**
         * Audio is passed only when the activity is a WorldActivity; otherwise the pane gets null.
         */
        final SettingsPane settingsPane = new SettingsPane(activity,
                GameMenus.this.hud.skin,
                activity instanceof WorldActivity
                        ? ((WorldActivity) activity).audio() : null);
        final String[] optionNames = {
                "Grafik", "Işık / Görüntü", "Mesafeler", "Efekt", "Görünürlük",
                "Kamera", "Savaş", "Yazı", "Arayüz", "Ses", "Pazar"};
        /**
         * Entries 0, 1, 2, 3, 6, 7 and 8 open something in commandTouch; the rest only show a
         * short toast.
         */
        final String[] commandNames = {
                "Ayarlar", "Etkinlikler", "Power Up Store", "Merchant",
                "Slave Merchant", "Seeking Party", "Günlük Görevler", "Mektuplar",
                "Town", "Forum", "Panel", "Sosyal Medya"};
        /**
         * Both maps are cleared and rebuilt on every draw and read by touch handling, so their
         * rectangles always match what was last drawn.
         */
        final Map<Integer, RectF> commandControls = new LinkedHashMap<>();
        final Map<Integer, RectF> exitControls = new LinkedHashMap<>();

        void text(Canvas c, String s, float x, float y, float size, int color) {
            hud.text(c, s, x, y, size, color);
        }

        /**
         * Labels start at x 16 in a muted colour and values at x 150 in white.
         */
        void row(Canvas c, String label, String value, float y) {
            text(c, label, 16, y, 15, 0xffb9a67b);
            text(c, value, 150, y, 16, -1);
        }

        void button(Canvas c, String label, float y) {
            hud.button(c, label, 16, y, width - 32, 38, false);
        }

        /**
         * For the inventory, the logical width comes from the real pixel width divided by
         * screen/1024, so a window resized by resizeInventory changes it; for example, 656 px at
         * scale 2 gives 328. Other kinds keep their fixed width and derive height from the aspect
         * ratio, so 614×1200 px at width 307.2 gives 600. Height never drops below 524; if the
         * view is shorter than that, content is squeezed vertically.
         */
        void measureCanvas() {
            if (kind == 3) {
                float scale = activity.getResources()
                        .getDisplayMetrics().widthPixels / 1024f;
                width = getWidth() / scale;
                height = Math.max(524, getHeight() / scale);
                return;
            }
            height = Math.max(524, getHeight() * width / Math.max(1, getWidth()));
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            measureCanvas();
            canvas.save();
            canvas.scale(getWidth() / width, getHeight() / height);
            // The title comes from kind; the map title is the zone name in upper case.
            String title = kind == 21 ? "CHARACTER"
                    : kind == 3 ? "INVENTORY"
                    : kind == 22 ? ZoneCatalog.name(combat.state.zone).toUpperCase(Locale.ROOT) + " MAP"
                    : kind == 20 ? "ÖZEL MESAJLAR"
                    : kind == 23 ? "COMMAND"
                    : kind == 24 ? "TRADE"
                    : kind == 26 ? "OPTIONS"
                    : kind == 25 ? "EXIT" : "MENÜ";
            // Kinds 3 and 21 draw their own frames. Every other kind gets a shared frame and close
            // button, from the live layout when there is one and from the HUD skin otherwise.
            if (kind != 3 && kind != 21) {
                if (live != null) {
                    CurrentCanvasArt.panel(canvas, live, hud.skin,
                            new RectF(1, 2, width - 2, height - 2), title);
                    live.draw(canvas, "close",
                            new RectF(width - 35, 7, width - 7, 36),
                            "×", "", c -> hud.button(c, "×", width - 35, 7, 28, 29, false));
                } else {
                    hud.skin.panel(canvas, new RectF(1, 2, width - 2, height - 2), title);
                    hud.button(canvas, "×", width - 35, 7, 28, 29, false);
                }
            }
            // All content is drawn while holding the combat lock, so the snapshot and combat
            // fields stay consistent for the whole frame. repeatStat and the inventory drop code
            // take the same lock.
            synchronized (combat) {
                WorldSession.Snapshot state = combat.state;
                if (kind == 21)
                    characterPanel.draw(canvas, this, state);
                else if (kind == 3)
                    inventoryPanel.draw(canvas, state);
                else if (kind == 22)
                    map(canvas, state);
                else if (kind == 26)
                    options(canvas);
                else if (kind == 20)
                    pm(canvas);
                else if (kind == 23)
                    commands(canvas);
                else if (kind == 25)
                    exitMenu(canvas);
                else if (kind == 24) {
                    String target = "Oyuncu seçilmedi";
                    // Scans every visible player and shows the last one whose id matches the
                    // combat target. With no match, the default label stays.
                    for (PlayerScene.Player u : state.players)
                        if (u.id == combat.target)
                            target = WireNames.display(u.name);
                    text(canvas, target, 16, 82, 18, -1);
                    wrap(canvas, "İki taraflı eşya / Noah teklif ve onay akışı "
                            + "henüz hazır değil. Bu sürüm trade isteği "
                            + "göndermez.",
                            16, 125, width - 32, 16);
                }
            }
            if (live != null)
                live.extras(canvas);
            canvas.restore();
            // The panel schedules its own redraws instead of waiting for change events: every 33
            // ms while the inventory is animating and its exchange panel is closed, and every 150
            // ms otherwise.
            postInvalidateDelayed(kind == 3 && inventoryPanel.animated
                    && !inventoryPanel.exchangePanel.open ? 33 : 150);
        }

        /**
         * Lets the live layout move a control's hit area; kinds without live use the fallback
         * rectangle as given.
         */
        RectF hit(String id, RectF fallback) {
            return live != null ? live.hit(id, fallback) : fallback;
        }

        void shellButton(Canvas c, String id, String label, RectF bounds,
                         boolean selected) {
            live.draw(c, id, bounds, label, selected ? "selected" : "",
                    draw -> hud.source.button(draw, "chat-sekme",
                            label, bounds, selected));
        }

        /**
         * The bounds run from the text top (y − size) down to 60 units below it. For example, y 76
         * at size 16 spans 60 to 120.
         */
        void shellText(Canvas c, String id, String value, float x, float y,
                       float maxWidth, float size, int color, boolean wrap) {
            RectF bounds = new RectF(x, y - size, x + maxWidth, y - size + 60);
            live.draw(c, id, bounds, value, "", draw -> {
                if (wrap)
                    wrap(draw, value, x, y, maxWidth, size);
                else
                    text(draw, value, x, y, size, color);
            });
        }

        /**
         * Greedy word wrap. A word moves to a new line only when appending it would exceed
         * maxWidth and the current line already has content, so one over-long word still gets a
         * line of its own and overflows it. Lines step by size + 7, which is 21 for size 14, and
         * always use the fixed grey colour.
         */
        void wrap(Canvas c, String message, float x, float y, float maxWidth,
                  float size) {
            String[] words = message.split(" ");
            String current = "";
            for (String word : words) {
                hud.p.setTextSize(size);
                if (hud.p.measureText(current + word) > maxWidth
                        && !current.isEmpty()) {
                    text(c, current, x, y, size, 0xffc3ced8);
                    y += size + 7;
                    current = "";
                }
                current += word + " ";
            }
            text(c, current, x, y, size, 0xffc3ced8);
        }

        void character(Canvas c, WorldSession.Snapshot state) {
            characterPanel.charInfo.draw(c, this, state);
        }

        /**
         * A square map that leaves 185 units on the right for the filter column and room for the
         * title and caption. At width 757.76 and height 600, the side is min(572.76, 508) = 508.
         */
        RectF mapRect() {
            float size = Math.min(width - 185, height - 92);
            RectF base = new RectF(14, 53, 14 + size, 53 + size);
            return live != null ? live.rect("map", base) : base;
        }

        /**
         * World x runs from the left edge of the map, scaled by the zone extent.
         */
        float mapX(float x) {
            RectF r = mapRect();
            return r.left + x / ZoneCatalog.extent(combat.state.zone) * r.width();
        }

        /**
         * World z grows upward from the bottom edge. With an extent of 1024 and a side of 508, z
         * 256 lands 127 units above the bottom.
         */
        float mapY(float z) {
            RectF r = mapRect();
            return r.bottom - z / ZoneCatalog.extent(combat.state.zone) * r.height();
        }

        /**
         * An upward-pointing triangle centred on the point with half-width size. It leaves the
         * shared paint set to fill style with this colour.
         */
        void triangle(Canvas c, float x, float z, int color, float size) {
            float px = mapX(x), py = mapY(z);
            Path path = new Path();
            path.moveTo(px, py - size);
            path.lineTo(px - size, py + size);
            path.lineTo(px + size, py + size);
            path.close();
            hud.p.setStyle(Paint.Style.FILL);
            hud.p.setColor(color);
            c.drawPath(path, hud.p);
        }

        List<MapSpawnCatalog.Entry> mapTypes() {
            return MapSpawnCatalog.types(mapPoints, mapMobs, mapNpcs);
        }

        /**
         * The map image, spawn markers and player marker are drawn only when the live layout shows
         * "map". A styled widget takes precedence over the bitmap, and a missing bitmap draws as a
         * dark box. Markers obey the mob and NPC filters and any single selection. The player's
         * larger yellow marker is drawn last so it sits on top.
         */
        void map(Canvas c, WorldSession.Snapshot state) {
            RectF r = mapRect();
            if (live.visible("map")) {
                if (live.styled("map")) {
                    UiStudio.Widget spec = live.screen().widget("map");
                    live.ui.draw(c, live.screen(), spec, r, null, "", spec.color);
                } else if (map != null) {
                    hud.p.setColor(0xffffffff);
                    c.drawBitmap(map, null, r, hud.p);
                } else
                    hud.box(c, r.left, r.top, r.width(), r.height(), 0xff203340);
                for (MapSpawnCatalog.Entry point : mapPoints) {
                    if ((point.kind == 1 ? mapMobs : mapNpcs)
                            && (mapSelection < 0 || point.key() == mapSelection))
                        triangle(c, point.x, point.z,
                                point.kind == 1 ? 0xffff5151 : 0xffffffff, 4);
                }
                triangle(c, combat.x, combat.z, 0xffffdf67, 7);
            }
            shellText(c, "map-name", mapName + "  ·  "
                            + Math.round(combat.x) + ", " + Math.round(combat.z),
                    20, r.bottom + 23, width - 185, 14, -1, false);
            float x = width - 157;
            RectF npcFilter = new RectF(x, 55, x + 140, 85);
            live.draw(c, "npcs", npcFilter, "Tüm NPC",
                    mapNpcs && mapSelection < 0 ? "selected" : "",
                    draw -> hud.button(draw, "Tüm NPC", x, 55, 140, 30,
                            mapNpcs && mapSelection < 0));
            RectF monsterFilter = new RectF(x, 89, x + 140, 119);
            live.draw(c, "monsters", monsterFilter, "Tüm Mob",
                    mapMobs && mapSelection < 0 ? "selected" : "",
                    draw -> hud.button(draw, "Tüm Mob", x, 89, 140, 30,
                            mapMobs && mapSelection < 0));
            List<MapSpawnCatalog.Entry> types = mapTypes();
            // Clamps the page after the filters change the list length. With 23 types, the last
            // page is (23 − 1) / 11 = 2; with no types, it is page 0.
            mapPage = Math.min(mapPage, Math.max(0, (types.size() - 1) / 11));
            for (int i = 0; i < 11 && mapPage * 11 + i < types.size(); i++) {
                MapSpawnCatalog.Entry point = types.get(mapPage * 11 + i);
                float y = 132 + i * 27;
                boolean selected = point.key() == mapSelection;
                String label = (point.kind == 1 ? "Mob · " : "NPC · ") + point.name;
                RectF rowRect = new RectF(x, y, x + 140, y + 24);
                live.draw(c, "npc-" + i, rowRect, label,
                        selected ? "selected" : "",
                        draw -> hud.button(draw, label, x, y, 140, 24, selected));
            }
            RectF prevRect = new RectF(x, 439, x + 40, 469);
            live.draw(c, "spawn-prev", prevRect, "‹", "",
                    draw -> hud.button(draw, "‹", x, 439, 40, 30, false));
            RectF nextRect = new RectF(x + 100, 439, x + 140, 469);
            live.draw(c, "spawn-next", nextRect, "›", "",
                    draw -> hud.button(draw, "›", x + 100, 439, 40, 30, false));
            // The page count rounds up, so 23 types give (23 + 10) / 11 = 3, and an empty list
            // still shows 1/1.
            shellText(c, "spawn-page", (1 + mapPage) + "/"
                    + Math.max(1, (types.size() + 10) / 11), x + 40, 460, 60, 12,
                    -1, false);
        }

        /**
         * With no open thread, draws the conversation list; otherwise draws one conversation. The
         * compose button band from height − 66 to height − 36 matches the hit test in
         * onTouchEvent.
         */
        void pm(Canvas c) {
            hud.button(c, pmThread.isEmpty() ? "Yeni PM" : "Mesaj yaz…", 16,
                    height - 66, width - 32, 30, false);
            text(c, session.notice, 16, height - 13, 11, 0xffe4cd8f);
            if (pmThread.isEmpty()) {
                String[] threads = session.threads();
                if (threads.length == 0)
                    wrap(c, "Gelen özel mesajlar burada oyuncu adına "
                            + "göre listelenecek.", 16, 100, width - 32, 17);
                // The list clamp keeps the last screen full: 12 threads allow at most offset 3,
                // showing 9 rows.
                pmScroll = Math.min(pmScroll, Math.max(0, threads.length - 9));
                // Rows are 47 units apart starting at y 65, the same geometry the tap handler uses
                // to compute (y − 65) / 47.
                for (int i = 0; i < Math.min(9, threads.length - pmScroll); i++)
                    button(c, WireNames.display(threads[pmScroll + i]), 65 + i * 47);
                return;
            }
            button(c, "< Tüm konuşmalar", 61);
            text(c, WireNames.display(pmThread), 16, 129, 18, -1);
            ArrayList<String> lines = new ArrayList<>();
            hud.p.setTextSize(14);
            // A limit of -1 keeps trailing empty pieces, so blank lines in the conversation
            // survive. Each line is then broken per character wherever it would pass width − 32.
            for (String part : session.thread(pmThread).split("\n", -1)) {
                String current = "";
                for (int i = 0; i < part.length(); i++) {
                    char value = part.charAt(i);
                    if (hud.p.measureText(current + value) > width - 32) {
                        lines.add(current);
                        current = "";
                    }
                    current += value;
                }
                lines.add(current);
            }
            // Lines are 22 units apart below a 220-unit header and footer, so a height of 600
            // shows 17 lines and at least one always shows.
            int visible = Math.max(1, (int) ((height - 220) / 22));
            pmScroll = Math.min(pmScroll, Math.max(0, lines.size() - visible));
            for (int i = 0; i < visible && pmScroll + i < lines.size(); i++)
                text(c, lines.get(pmScroll + i), 16, 161 + i * 22, 14, 0xffd0dce7);
        }

        int slotAt(float x, float y) {
            for (Map.Entry<Integer, RectF> slot : slots.entrySet())
                if (slot.getValue().contains(x, y))
                    return slot.getKey();
            return -1;
        }

        /**
         * Converts the raw screen position into the HUD's own space, 1024 units wide and
         * drawHeight tall, relative to the activity's decor view. Dropping onto the skill bar
         * relies on this. Math.max(1, …) avoids dividing by zero before layout.
         */
        float[] worldPoint(MotionEvent event) {
            View root = activity.getWindow().getDecorView();
            int[] origin = new int[2];
            root.getLocationOnScreen(origin);
            return new float[]{
                    (event.getRawX() - origin[0]) * 1024f / Math.max(1, root.getWidth()),
                    (event.getRawY() - origin[1]) * hud.drawHeight / Math.max(1, root.getHeight())};
        }

        /**
         * Handlers run in a fixed order: the inventory close button, then the character panel, the
         * inventory pointer handler, the settings pane, hold-to-repeat and stat rows, and finally
         * generic press, move and release. Every event is consumed.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            // The inventory remeasures here because a resize may not have been drawn yet, and the
            // logical size must match before touches are mapped.
            if (kind == 3)
                measureCanvas();
            float x = event.getX() * width / getWidth();
            float y = event.getY() * height / getHeight();
            // The inventory close button closes only when the release lands on it after less than
            // 8 units of travel. A cancel or a second pointer drops the press without closing.
            if (kind == 3) {
                int action = event.getActionMasked();
                boolean closeTarget = inventoryPanel.closeHit(x, y);
                if (action == MotionEvent.ACTION_DOWN) {
                    closeHeld = closeTarget;
                    if (closeTarget) {
                        downX = x;
                        downY = y;
                        moved = false;
                        dragging = -1;
                        dragId = 0;
                        return true;
                    }
                } else if (closeHeld) {
                    if (action == MotionEvent.ACTION_MOVE)
                        moved |= Math.abs(x - downX) + Math.abs(y - downY) > 8;
                    if (action == MotionEvent.ACTION_UP) {
                        closeHeld = false;
                        if (closeTarget && !moved)
                            close();
                    } else if (action == MotionEvent.ACTION_CANCEL
                            || action == MotionEvent.ACTION_POINTER_DOWN)
                        closeHeld = false;
                    return true;
                }
            }
            if (kind == 21
                    && characterPanel.touch(event, x, y, this)) {
                invalidate(); return true;
            }
            if (kind == 3
                    && inventoryPanel.pointer(event, x, y))
                return true;
            // The settings pane receives touches only on option tabs other than COMBAT_TAB, and
            // only while the live layout shows it.
            if (kind == 26 && optionTab != COMBAT_TAB && live.visible("settings")
                    && settingsPane.touch(event.getActionMasked(), x, y)) {
                invalidate(); return true;
            }
            // Non-down events go to hold-to-repeat first. A new press always stops it below, so a
            // repeat never survives into a fresh gesture.
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN
                    && hold.touch(event))
                return true;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                hold.stop();
                hold.engaged = false;
                int stat = statAt(x, y);
                if (stat >= 0) {
                    statPressed = stat;
                    return true;
                }
            }
            // A stat row opens the stat panel only when the release is on the same row it was
            // pressed on. statAmount keeps whatever value it already had.
            if (statPressed >= 0) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    int pressed = statPressed;
                    statPressed = -1;
                    if (statAt(x, y) == pressed)
                        statPanel.show();
                } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
                        || event.getActionMasked()
                        == MotionEvent.ACTION_POINTER_DOWN)
                    statPressed = -1;
                return true;
            }
            // Records the press and, on the inventory, the pressed slot, its item id (0 for an
            // empty slot), the inventory revision and the bar page, so the drop can detect
            // anything that changed meanwhile.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                dragX = downX = x;
                dragY = downY = y;
                moved = false;
                dragging = kind == 3 ? slotAt(x, y) : -1;
                synchronized (combat) {
                    WorldSession.Snapshot state = combat.state;
                    dragRevision = state.inventoryRevision;
                    dragPage = combat.barPage;
                    WorldSession.Item pressed = dragging < 0 ? null : state.items[dragging];
                    dragId = pressed == null ? 0 : pressed.id;
                }
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                dragX = x;
                dragY = y;
                // Generic moves use a 12-unit threshold, larger than the close button's 8, before
                // a press stops counting as a tap.
                moved |= Math.abs(x - downX) + Math.abs(y - downY) > 12;
                // Once moved, an inventory item with no selection open is dragged in HUD
                // coordinates so it can leave the panel.
                if (kind == 3 && moved
                        && dragId > 0 && inventoryPanel.selected < 0) {
                    float[] render = worldPoint(event);
                    hud.inventoryDrag(dragId, render[0], render[1], this);
                    return true;
                }
                postInvalidateOnAnimation();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // Ends any HUD-side drag preview on every inventory release, whatever the release
                // does next.
                if (kind == 3)
                    hud.inventoryDrag(0, 0, 0);
                // Without a live layout, the close area is the top-right 50 × 49 units.
                if (kind != 3 && !moved
                        && (live == null
                        ? x > width - 50 && y < 49
                        : live.hit("close", new RectF(width - 50, 0, width, 49))
                        .contains(x, y))) {
                    close();
                    return true;
                }
                if (kind == 20 && !moved && y >= height - 66 && y < height - 36) {
                    composePrivate();
                    return true;
                }
                // Dragging scrolls one row per 25 units, so a 60-unit upward drag advances
                // round(2.4) = 2. The offset floors at 0 here, and the next draw clamps the upper
                // end.
                if (kind == 20 && moved) {
                    pmScroll = Math.max(0, pmScroll + Math.round((downY - y) / 25));
                    invalidate();
                    return true;
                }
                if (kind == 3
                        && inventoryPanel.touch(x, y, moved, downY)) {
                    dragging = -1; invalidate(); return true;
                }
                // On the stats tab, the amount buttons set statAmount to 1, or to 10 when at least
                // 10 points are free, before opening the stat panel. The reset button stops any
                // repeat and either asks for confirmation or shows the session's blocking message.
                if (kind == 21 && characterPanel.tab == 0
                        && !moved) {
                    CharInfoPage character = characterPanel.charInfo;
                    if (character.amount(this, false).contains(x, y)) {
                        statAmount = 1;
                        statPanel.show();
                    } else if (character.amount(this, true).contains(x, y)) {
                        synchronized (combat) {
                            if (combat.state.points >= 10) {
                                statAmount = 10;
                                statPanel.show();
                            }
                        }
                    } else if (character.reset(this).contains(x, y)) {
                        hold.stop();
                        String blocked = session.resetBlocked(combat.state, 3);
                        if (blocked.isEmpty())
                            hud.confirmReset(3);
                        else
                            session.notice = blocked;
                    }
                    invalidate();
                    return true;
                }
                // An inventory release with no source slot does nothing. Without movement, it
                // selects the item. With movement, the drop is tried in order: the trash, a
                // changed-inventory notice, another slot, then the HUD skill bar.
                if (kind == 3) {
                    int source = dragging;
                    dragging = -1;
                    if (source < 0)
                        return true;
                    if (moved) {
                        if (inventoryPanel.trash.contains(x, y))
                            inventoryPanel.confirmTrash(source, dragRevision);
                        else if (dragRevision != combat.state.inventoryRevision)
                            session.notice = "Eşya değişti; tekrar sürükle";
                        else {
                            int target = slotAt(x, y);
                            if (target >= 0) {
                                actions.move(source, target);
                                return true;
                            }
                            float[] render = worldPoint(event);
                            int skill = GameMenus.this.hud.layout.hit(
                                    render[0], render[1], hud.drawHeight,
                                    hud.panelWidth);
                            // Layout hits 10 to 25 are skill bar positions 0 to 15. Under the
                            // lock, the assignment is dropped silently if the slot no longer holds
                            // the dragged item, the count is zero or the bar page changed since
                            // the press.
                            if (skill >= 10 && skill < 26) {
                                synchronized (combat) {
                                    WorldSession.Item dropped = combat.state.items[source];
                                    if (dropped == null || dropped.id != dragId
                                            || dropped.count <= 0 || combat.barPage != dragPage)
                                        return true;
                                    boolean assigned = combat.assignItem(skill - 10, dropped.id);
                                    if (assigned)
                                        hud.save();
                                    session.notice = assigned
                                            ? "Eşya skill barına eklendi"
                                            : "Bu eşyanın kullanılabilir skilli yok";
                                    return true;
                                }
                            }
                            return true;
                        }
                        invalidate(); return true;
                    }
                    itemDetails(source);
                } else if (kind == 26)
                    optionTouch(x, y);
                else if (kind == 22) {
                    if (moved)
                        return true;
                    // The NPC filter button turns NPCs on when a single type is selected and
                    // otherwise toggles them. Either way it clears the selection and returns to
                    // page 0, and the mob button below behaves the same way.
                    float x0 = width - 157;
                    if (hit("npcs", new RectF(x0, 55, x0 + 140, 85)).contains(x, y)) {
                        mapNpcs = mapSelection >= 0 || !mapNpcs;
                        mapSelection = -1;
                        mapPage = 0;
                        invalidate();
                        return true;
                    }
                    if (hit("monsters", new RectF(x0, 89, x0 + 140, 119)).contains(x, y)) {
                        mapMobs = mapSelection >= 0 || !mapMobs;
                        mapSelection = -1;
                        mapPage = 0;
                        invalidate();
                        return true;
                    }
                    List<MapSpawnCatalog.Entry> types = mapTypes();
                    // Paging uses the same last-page bound as map().
                    if (hit("spawn-prev", new RectF(x0, 439, x0 + 40, 469)).contains(x, y))
                        mapPage = Math.max(0, mapPage - 1);
                    else if (hit("spawn-next", new RectF(x0 + 100, 439, x0 + 140, 469)).contains(x, y))
                        mapPage = Math.min(Math.max(0, (types.size() - 1) / 11), mapPage + 1);
                    else {
                        // A list row selects that spawn type and names it. Otherwise the nearest
                        // visible marker within a squared distance of 196 (14 units) sets the
                        // caption name, without changing the selection.
                        boolean listed = false;
                        for (int i = 0; !listed && i < 11 && mapPage * 11 + i < types.size(); i++) {
                            if (hit("npc-" + i, new RectF(x0, 132 + i * 27, x0 + 140, 156 + i * 27)).contains(x, y)) {
                                MapSpawnCatalog.Entry point = types.get(mapPage * 11 + i);
                                mapSelection = point.key();
                                mapName = point.name;
                                listed = true;
                            }
                        }
                        float best = 196;
                        for (MapSpawnCatalog.Entry point : mapPoints) {
                            if (!listed && (point.kind == 1 ? mapMobs : mapNpcs)
                                    && (mapSelection < 0 || mapSelection == point.key())) {
                                float dx = x - mapX(point.x), dy = y - mapY(point.z),
                                        distance = dx * dx + dy * dy;
                                if (distance < best) {
                                    mapName = point.name;
                                    best = distance;
                                }
                            }
                        }
                    }
                    invalidate();
                } else if (kind == 20) {
                    // Inside a conversation, only the back button band from 61 to 99 reacts. In
                    // the list, the row index comes from the same 47-unit spacing used for
                    // drawing, offset by the scroll.
                    if (!pmThread.isEmpty()) {
                        if (y >= 61 && y <= 99) {
                            pmThread = "";
                            pmScroll = 0;
                        }
                    } else {
                        int index = (int) ((y - 65) / 47);
                        String[] threads = session.threads();
                        if (y >= 65 && index >= 0 && index < 9 && index + pmScroll < threads.length) {
                            pmThread = threads[index + pmScroll];
                            pmScroll = 0;
                        }
                    }
                } else if (kind == 23) {
                    if (!moved)
                        commandTouch(x, y);
                } else if (kind == 25 && !moved)
                    for (Map.Entry<Integer,RectF> entry : exitControls.entrySet())
                        if (entry.getValue().contains(x, y) && entry.getValue().contains(downX, downY)) {
                            int action = entry.getKey();
                            if (action == 1)
                                show(26);
                            else {
                                close();
                                actions.leave(action == 2);
                            }
                            return true;
                        }
            } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
                    || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                moved = true;
                dragId = 0;
                dragging = -1;
                hud.inventoryDrag(0, 0, 0);
            }
            return true;
        }

        /**
         * Tabs are spaced 38 units apart on the options panel and 44 elsewhere. The content column
         * always starts at x 145, which optionTouch's combat fallbacks at 155 (145 + 10) depend
         * on.
         */
        float settingsFrame(Canvas c, String[] names, int selected) {
            for (int i = 0; i < names.length; i++)
                shellButton(c, "tab-" + i, names[i],
                        new RectF(10, 59 + i * (kind == 26 ? 38 : 44), 135,
                                95 + i * (kind == 26 ? 38 : 44)), selected == i);
            shellText(c, "section-title", names[selected], 152, 76,
                    width - 174, 16, 0xffe8d9b8, false);
            RectF frame = new RectF(145, 90, width - 8, 496);
            live.legacy(c, "section-frame", frame,
                    draw -> hud.source.nine(draw, "info-cerceve-9slice",
                            frame, 20, 20, 20, 20, 4));
            return 145;
        }

        /**
         * The command rows, 39 units apart, are laid out here and their hit rectangles stored, so
         * commandTouch always tests the layout that was last drawn.
         */
        void commands(Canvas c) {
            commandControls.clear();
            for (int i = 0; i < commandNames.length; i++) {
                RectF bounds = new RectF(10, 46 + i * 39, width - 10, 81 + i * 39);
                commandControls.put(i, hit("action-" + i, bounds));
                shellButton(c, "action-" + i, commandNames[i], bounds, false);
            }
        }

        /**
         * Only the first control containing both the press and the release is handled. Entry 0
         * calls show(26), which replaces this panel on its own; the other live entries close the
         * panel first and then open their target.
         */
        void commandTouch(float x, float y) {
            for (Map.Entry<Integer, RectF> entry : commandControls.entrySet()) {
                RectF bounds = entry.getValue();
                if (bounds.contains(x, y) && bounds.contains(downX, downY)) {
                    int index = entry.getKey();
                    if (index == 0)
                        show(26);
                    else if (index == 1) {
                        close();
                        if (hud.eventHud != null)
                            hud.eventHud.open();
                    } else if (index == 2) {
                        close();
                        storePanel.toggle();
                    } else if (index == 3) {
                        close();
                        actions.merchant();
                    } else if (index == 6) {
                        close();
                        dailyPanel.toggle();
                    } else if (index == 7) {
                        close();
                        hud.letterPanel.open();
                    } else if (index == 8) {
                        close();
                        actions.town();
                    } else
                        Toast.makeText(activity,
                                commandNames[index] + " yakında",
                                Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        /**
         * Three exit controls, 112 units apart, each with a wrapped note below; their hit
         * rectangles are stored for the release handler.
         */
        void exitMenu(Canvas c) {
            exitControls.clear();
            RectF frame = new RectF(10, 57, width - 10, 420);
            live.legacy(c, "content-frame", frame,
                    draw -> hud.source.nine(draw, "info-cerceve-9slice",
                            frame, 20, 20, 20, 20, 5));
            String[] labels = {"Karakter seçimi", "Ayarlar", "Oyundan çık"};
            String[] details = {"Oturumu kapatıp karakter seçimine dön.",
                    "Grafik, kamera, yazı ve ses ayarları.",
                    "Oyunu ve mevcut oturumu kapat."};
            for (int i = 0; i < labels.length; i++) {
                RectF bounds = new RectF(23, 77 + i * 112, width - 23, 115 + i * 112);
                exitControls.put(i, hit("action-" + i, bounds));
                shellButton(c, "action-" + i, labels[i], bounds, false);
                shellText(c, "note-" + i, details[i], 25, 139 + i * 112,
                        width - 50, 13, 0xffc3ced8, true);
            }
        }

        /**
         * Edits a single-line label of at most 20 characters, kept under the "brand" key of the
         * "game-ui" preferences. It is written only when the user saves, and the reference clears
         * when the dialog is dismissed.
         */
        void editBrand() {
            final EditText field = new EditText(activity);
            field.setSingleLine(true);
            field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
            field.setText(activity.getSharedPreferences("game-ui",
                    Activity.MODE_PRIVATE).getString("brand", "Brightleaf Games"));
            brandEditor = new AlertDialog.Builder(activity)
                    .setTitle("Alt menü yazısı")
                    .setView(field)
                    .setPositiveButton("Kaydet", (dialog, which) -> activity
                            .getSharedPreferences("game-ui",
                                    Activity.MODE_PRIVATE).edit()
                            .putString("brand", field.getText().toString())
                            .apply())
                    .setNegativeButton("Vazgeç", null)
                    .create();
            brandEditor.setOnDismissListener(dialog -> brandEditor = null);
            brandEditor.show();
            new SocialNativeDialog(brandEditor,
                    "current-shell-brand").put("input", field);
        }

        /**
         * Ordinary tabs point settingsPane at their content through OPTION_CONTENT. The combat tab
         * instead draws two toggles, whose highlight follows combat.autoZ and the stored
         * max-area-range setting on each redraw.
         */
        void options(Canvas c) {
            float x = settingsFrame(c, optionNames, optionTab);
            if (optionTab != COMBAT_TAB) {
                settingsPane.tab = OPTION_CONTENT[optionTab];
                RectF content = live.rect("settings", new RectF(
                        x + 10, 102, width - 19, 480));
                if (live.visible("settings"))
                    settingsPane.draw(c, content.left, content.top,
                            content.width(), content.height());
            } else {
                RectF autoZ = new RectF(x + 10, 110, width - 19, 146);
                live.draw(c, "autoz", autoZ, "Auto Z",
                        combat.autoZ ? "selected" : "",
                        draw -> hud.button(draw, "Auto Z", x + 10, 110,
                                width - x - 29, 36, combat.autoZ));
                shellText(c, "autoz-note",
                        "Skill kullanırken seçili hedef filtresine uyan en "
                                + "yakın rakibi seçer.",
                        autoZ.left, 185, width - x - 29, 14, 0xffc3ced8, true);
                boolean maxRange = GameSettings.maxAreaRange(activity);
                RectF range = new RectF(autoZ.left, 250, width - 19, 286);
                live.draw(c, "max-area-range", range, "Max Area Skill Range",
                        maxRange ? "selected" : "",
                        draw -> hud.button(draw, "Max Area Skill Range",
                                x + 10, 250, width - x - 29, 36, maxRange));
                shellText(c, "max-area-range-note",
                        "Alan seçimini skillin izin verilen en uzak mesafesinde "
                                + "sınırlar. Yakına çekebilirsin.",
                        range.left, 325, width - x - 29, 14, 0xffc3ced8, true);
            }
        }

        /**
         * Switching tabs resets the pane's performance-details view and held control. On the
         * combat tab, Auto Z is sent through NativeWorld.uiCommand rather than changing
         * combat.autoZ here, while the range toggle flips the stored setting directly.
         */
        void optionTouch(float x, float y) {
            for (int i = 0; i < optionNames.length; i++)
                if (hit("tab-" + i, new RectF(10, 59 + i * (kind == 26 ? 38 : 44), 135,
                        95 + i * (kind == 26 ? 38 : 44))).contains(x, y)) {
                    optionTab = i;
                    settingsPane.perfDetails = false;
                    settingsPane.held = -1;
                    return;
                }
            if (optionTab == COMBAT_TAB) {
                if (hit("autoz", new RectF(155, 110, width - 19, 146))
                        .contains(x, y))
                    NativeWorld.uiCommand(5);
                else if (hit("max-area-range", new RectF(155, 250, width - 19, 286))
                        .contains(x, y))
                    GameSettings.maxAreaRange(activity,
                            !GameSettings.maxAreaRange(activity));
            }
        }

        /**
         * Only one composer can exist at a time. The recipient starts as the open thread, or blank
         * from the list.
         */
        void composePrivate() {
            if (pmComposer != null)
                return;
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            EditText recipient = new EditText(activity);
            recipient.setSingleLine(true);
            recipient.setHint("Karakter adı");
            recipient.setText(WireNames.display(pmThread));
            EditText message = new EditText(activity);
            message.setSingleLine(true);
            message.setHint("Özel mesaj");
            content.addView(recipient);
            content.addView(message);
            pmComposer = new AlertDialog.Builder(activity)
                    .setTitle("Özel mesaj")
                    .setView(content)
                    .setNegativeButton("Vazgeç", null)
                    .setPositiveButton("Gönder", null)
                    .create();
            pmComposer.setOnDismissListener(dialog -> pmComposer = null);
            pmComposer.show();
            pmComposer.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WhisperInputs.bind(pmComposer, recipient, message, false);
            // Replacing the click listener after show() keeps the dialog open when a check throws
            // IOException. Nothing is sent in that case. On success, the recipient's conversation
            // becomes the open thread.
            pmComposer.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                try {
                    String target = WhisperInputs.checked(recipient, 20);
                    String body = WhisperInputs.checked(message, 128);
                    actions.privateMessage(target, body);
                    pmThread = target;
                    pmScroll = 0;
                    pmComposer.dismiss();
                } catch (IOException ignored) {}
            });
        }

        /**
         * A tap without movement on an inventory slot selects it in the inventory panel instead of
         * moving anything.
         */
        void itemDetails(int slot) {
            inventoryPanel.select(slot);
            invalidate();
        }
    }
}
