/*
 * Builds and draws the combat HUD. On construction it restores the per-character skill-bar pages
 * and slot layout from SharedPreferences, and when the context is an Activity it creates the
 * floating panels. Each update() refreshes those panels and rebuilds a signature string from
 * combat, session and UI state; only when that string changes does it push control regions and bar
 * bindings to NativeWorld and record a Picture for HudRasterizer. Full-screen dialogs (skill tree,
 * layout editor) claim the HUD through panel()/clearPanel(), which changes the layout width and
 * forces a rebuild. close() marks the HUD closed so that updates already posted do nothing, and it
 * releases bitmaps through the rasterizer's close callback.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

import org.json.JSONObject;

/** Draws the combat HUD and keeps the local skill-bar state. */
final class CombatHud {
    /**
     * Counts the pictures submitted to the rasterizer; update() increments it once per rebuild and
     * nothing here reads it.
     */
    int hudUploads;
    final WorldCombat combat;
    final Context context;
    final RightTopHud rightTopHud;
    /**
     * Identity of the object that last claimed the panel through panel(); clearPanel() releases
     * the claim only when that same object is passed back.
     */
    private Object panelOwner;
    /**
     * Logical width reserved for the open panel, passed to every SkillLayout hit, region and rect
     * call; 0 means no panel, and update() shows the right-top, event, race and camera HUDs only
     * in that case.
     */
    float panelWidth;
    IntConsumer genieAction = value -> {
    };
    /**
     * BuffPanel gets a lambda that reads this field on every call, so assigning a new consumer
     * later still reaches the existing panel.
     */
    LongConsumer cancelBuffRequest = id -> {
    };
    final CombatCanvas combatCanvas;
    boolean closed;
    /**
     * Skill-icon cache keyed by skill id; it also stores null for icons that failed to decode, so
     * a missing file is not reopened on every frame. Entries are never evicted, and close()
     * recycles them.
     */
    final Map<Integer, Bitmap> icons = new HashMap<>();
    /**
     * Shared by every drawing helper below. Each helper sets the color, size, style or alpha it
     * needs, so no caller should depend on Paint state left by another helper.
     */
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Stays -1 until the first full one-second sample is taken; vitals shows "--" while it is
     * negative.
     */
    int measuredFps = -1;
    /**
     * pointAmount is the skill-point step (1 or 10) picked in the tree; overlayPressed is the
     * layout control under an active overlay touch, 0 when none.
     */
    int pointAmount = 1, overlayPressed;
    /**
     * Nation the bottom-bar layout was loaded for; update() compares it with combat.state.nation
     * to detect a change.
     */
    int designNation;
    float pressX, pressY;
    /**
     * Last combat.barResetRevision that was persisted; a different value makes update() call
     * save().
     */
    int savedBarReset;
    final HudRasterizer raster = new HudRasterizer();
    /**
     * Signature of the last picture that was built. The signature always contains ":area=", so it
     * can never equal the empty string, and setting key to "" forces the next update() to rebuild.
     */
    String key = "";
    final SkillLayout layout = new SkillLayout();
    /**
     * Logical height of the 1024-wide HUD space, taken from the last draw; slot() and the tree's
     * chat test read it.
     */
    int drawHeight = 576;
    /**
     * Non-null while a reset dialog is open, which makes confirmReset ignore repeated requests;
     * its dismiss listener clears both fields.
     */
    AlertDialog resetConfirmation;
    SocialNativeDialog resetCanvas;
    /**
     * Item icons keyed by the catalog icon number rather than by item id, holding at most 96
     * bitmaps because LruCache counts entries by default.
     */
    final LruCache<Integer, Bitmap> itemIcons = new LruCache<>(96);
    final ClassicSkin skin;
    final UiStudio studio;
    UiStudio.Screen bottomLayout;
    final UiStudio.Screen vitalLayout;
    final SourceHudArt source;
    final ControlArt art;
    Dialog dialog;
    final ChatPanel chatPanel;
    final ChatPanel infoPanel;
    final Allocate allocate;
    final Runnable openInventory;
    final BuffPanel buffPanel;
    final VitalShortcuts vitalShortcuts;
    final TargetHud targetHud;
    TopNoticeHud topNotice;
    ServerNoticePanel serverNotices;
    PartyHud partyHud;
    GeniePanel geniePanel;
    SessionUiState session;
    EventHud eventHud;
    LetterPanel letterPanel;
    CollectionRaceHud collectionRaceHud;
    DailyQuestPanel dailyQuestPanel;
    final CameraPanel cameraPanel;
    /**
     * Caches opaqueInsets per widget instance (identity, not equals). An empty array marks a
     * widget without an alpha profile, and it is cached too, so the texture is scanned only once.
     */
    final IdentityHashMap<UiStudio.Widget, float[]> barTopInset = new IdentityHashMap<>();
    /**
     * When true, update() passes false as the visibility flag to every panel refresh and skips the
     * buff and chat refreshes.
     */
    boolean panelsSuppressed;
    WhisperPanel whisperPanel;
    ItemDragOverlay itemDragOverlay;
    /**
     * Overlay that follows a slot being dragged on the native bar; update() creates it on first
     * use and closes it when the drag ends.
     */
    ItemDragOverlay nativeSkillOverlay;
    /**
     * fpsAt and fpsFrames hold the start of the current FPS sample window: the elapsed-realtime ms
     * and the native frame count at that moment.
     */
    long fpsAt;
    long fpsFrames;
    /**
     * Item id of the inventory drag in progress, 0 when none, with its last reported position.
     */
    long draggedItem;
    float draggedX;
    float draggedY;

    /**
     * Field order matters here: combatCanvas must exist before layout.appearance points at it, and
     * the nation-specific bar is loaded before any draw. Panels that need an Activity are left
     * null for any other Context, and every later use checks for null.
     */
    CombatHud(Context context, WorldCombat combat, Allocate allocate, Runnable openInventory) {
        this.context = context;
        this.combat = combat;
        studio = UiStudio.get(context);
        combatCanvas = new CombatCanvas(this);
        layout.appearance = this.combatCanvas;
        // designNation is assigned inside the argument, so the field always matches the nation the
        // loaded layout was chosen for.
        this.bottomLayout = studio.screen(UiStudio.nationId("bottom-bar",
                designNation = combat.state.nation));
        this.vitalLayout = studio.screen("vitals");
        cameraPanel = context instanceof Activity ? new CameraPanel((Activity) context) : null;
        skin = new ClassicSkin(context);
        source = new SourceHudArt(context);
        art = new ControlArt(context);
        targetHud = context instanceof Activity ? new TargetHud((Activity) context, this) : null;
        topNotice = context instanceof Activity ? new TopNoticeHud((Activity) context, this) : null;
        serverNotices = context instanceof Activity
                ? new ServerNoticePanel((Activity) context, this) : null;
        partyHud = context instanceof Activity ? new PartyHud((Activity) context, this) : null;
        rightTopHud = context instanceof Activity
                ? new RightTopHud((Activity) context, this) : null;
        vitalShortcuts = context instanceof Activity
                ? new VitalShortcuts((Activity) context, rightTopHud) : null;
        buffPanel = context instanceof Activity
                ? new BuffPanel((Activity) context, combat,
                id -> cancelBuffRequest.accept(id)) : null;
        this.allocate = allocate;
        this.openInventory = openInventory;
        chatPanel = context instanceof Activity ? new ChatPanel((Activity) context, this, false) : null;
        infoPanel = context instanceof Activity ? new ChatPanel((Activity) context, this, true) : null;
        eventHud = context instanceof Activity ? new EventHud((Activity) context, this) : null;
        letterPanel = context instanceof Activity ? new LetterPanel((Activity) context, this) : null;
        collectionRaceHud = context instanceof Activity
                ? new CollectionRaceHud((Activity) context, this) : null;
        NativeWorld.visualOptions(GameSettings.hidden(context));
        // Bar pages live in the "skill-bar" preferences under keys prefixed with the character
        // name, so each character keeps its own bar.
        SharedPreferences prefs = context.getSharedPreferences("skill-bar", Context.MODE_PRIVATE);
        // The bar arrays are filled while holding the combat monitor, the same lock draw() and
        // update() use to read them.
        synchronized (combat) {
            String prfKey = combat.state.name + ":";
            // Loads 8 pages of 16 slots. Page 0 falls back to the older flat key, so for a
            // character named Hero, slot 3 reads "Hero:page:0:3" and, if that key is absent,
            // "Hero:3". save() writes both forms.
            for (int page = 0; page < 8; page++) for (int index = 0; index < 16; index++) {
                this.combat.barPages[page][index] = prefs.getInt(
                        prfKey + "page:" + page + ":" + index,
                        page == 0 ? prefs.getInt(prfKey + index, 0) : 0);
                this.combat.supportAutoConfig[page][index] = prefs.getInt(
                        prfKey + "page:" + page + ":" + index + ":support-auto", 0);
            }
            // A stored page outside 0..7 is clamped, so a stored 9 becomes page 7.
            this.combat.barPage = Math.max(0, Math.min(7, prefs.getInt(prfKey + "page", 0)));
            // The active page is copied into combat.bar, the 16-slot array that drawing,
            // signatures and bindings all read.
            System.arraycopy(this.combat.barPages[this.combat.barPage], 0, this.combat.bar, 0, 16);
            this.combat.normalBar = null;
            this.combat.eventBar();
        }
        SharedPreferences positions = context.getSharedPreferences("skill-layout", Context.MODE_PRIVATE);
        // Bit mask of enabled bar slots; only the low 16 bits are kept, and the default of 255
        // enables slots 0 through 7.
        layout.enabledSlots = positions.getInt(combat.state.name + ":enabled", 255) & 0xffff;
        // A stored mask of 0 falls back to 255, so a character never loads with every slot
        // disabled.
        if (layout.enabledSlots == 0) layout.enabledSlots = 255;
        // Each of the 22 layout homes is {x, y, scale}. If a scale key exists but the x or y key
        // does not, that coordinate becomes NaN instead of SkillLayout's default.
        for (int index = 0; index < SkillLayout.COUNT; index++) {
            String key = combat.state.name + ":" + index + ":";
            layout.homes[index][0] = positions.getFloat(key + "x", positions.contains(key + "s")
                    ? Float.NaN : layout.homes[index][0]);
            layout.homes[index][1] = positions.getFloat(key + "y", positions.contains(key + "s")
                    ? Float.NaN : layout.homes[index][1]);
            // A stored scale is clamped to 0.5..2.0, for example 3.0 becomes 2.0, and a NaN or
            // infinite value falls back to defaultScale for that index.
            float size = positions.getFloat(key + "s", SkillLayout.defaultScale(index));
            layout.homes[index][2] = Float.isNaN(size) || Float.isInfinite(size) ? SkillLayout.defaultScale(index)
                    : Math.max(0.5f, Math.min(2.0f, size));
        }
    }

    /**
     * A press tracked by the overlay takes priority; the native pressed control is used only when
     * overlayPressed is 0.
     */
    int pressedControl() {
        return overlayPressed == 0 ? NativeWorld.pressedControl() : overlayPressed;
    }

    /**
     * Coordinates are in the 1024-wide logical space. The press is cancelled on up, cancel, a
     * second pointer, or a Manhattan move over 12 units: down at (100,100) then a move to
     * (107,106) is 13 and clears it.
     */
    void overlayPress(MotionEvent e, float x, float y, float height) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            overlayPressed = layout.hit(x, y, height, panelWidth);
            pressX = x;
            pressY = y;
        }
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN
                || Math.abs(x - pressX) + Math.abs(y - pressY) > 12.0f)
            overlayPressed = 0;
        // Every event except a move clears key, so the pressed-state highlight is redrawn on the
        // next update.
        if (action != MotionEvent.ACTION_MOVE) key = "";
    }

    /**
     * Claims the panel for owner. The update is posted to the main looper rather than run inline,
     * and it checks closed because close() may run before the post is handled.
     */
    void panel(Object owner, float width) {
        panelOwner = owner;
        panelWidth = width;
        key = "";
        ui.post(() -> {
            if (!closed) update();
        });
    }

    /**
     * overlayPressed is cleared even when the owner does not match. A stale owner is ignored, so a
     * dialog dismissed late cannot release a panel a newer dialog has claimed.
     */
    void clearPanel(Object owner) {
        overlayPressed = 0;
        if (owner == null || panelOwner != owner) return;
        panelOwner = null;
        panelWidth = 0;
        key = "";
        ui.post(() -> {
            if (!closed) update();
        });
    }

    /**
     * kindReset 3 builds the stat-reset dialog and any other value the skill-reset one. The
     * positive button forwards the same kind to resetRequest.
     */
    void confirmReset(int kindReset) {
        if (resetConfirmation != null) return;
        resetConfirmation = new AlertDialog.Builder(context).setTitle(kindReset == 3 ? "Reset Stat" : "Reset Skills")
                .setMessage((kindReset == 3
                        ? "Stat puanları başlangıç değerlerine dönecek. Silah, zırh ve takı yuvaları boş olmalı; Cospre kalabilir."
                        : "Skill puanları geri alınacak ve skill bar tamamen temizlenecek.")
                        + " Sunucu ayarına göre Noah ücreti alınabilir.")
                .setNegativeButton("Vazgeç", null)
                .setPositiveButton("Sıfırla", (d, which) -> resetRequest.accept(kindReset)).create();
        resetConfirmation.setOnDismissListener(d -> {
            resetConfirmation = null;
            resetCanvas = null;
        });
        // The message view is looked up only after show(), once the dialog's content views exist,
        // and then handed to SocialNativeDialog.
        resetConfirmation.show();
        resetCanvas = new SocialNativeDialog(resetConfirmation, "current-reset-confirm")
                .put("message", resetConfirmation.findViewById(android.R.id.message));
        resetCanvas.apply();
    }

    void inventoryDrag(long itemId, float x, float y) { inventoryDrag(itemId, x, y, null); }

    /**
     * A 0 id with no drag in progress returns at once, so repeated "no item" calls are ignored. A
     * single 0 after a real drag still passes through and reaches the overlay. The overlay is
     * created lazily, and only for an Activity.
     */
    void inventoryDrag(long itemId, float x, float y, View anchor) {
        if (itemId == 0 && draggedItem == 0) return;
        draggedItem = itemId;
        draggedX = x;
        draggedY = y;
        if (context instanceof Activity) {
            if (itemDragOverlay == null) itemDragOverlay = new ItemDragOverlay((Activity) context, this);
            itemDragOverlay.update(itemId, x, y, anchor);
        }
    }

    IntConsumer resetRequest = value -> {
    };

    /**
     * Nothing is persisted while combat.chaosBar() is true. changePage is called on the current
     * page first, under the same lock, so the loop writes whatever barPages holds after that call.
     */
    void save() {
        if (combat.chaosBar()) return;
        SharedPreferences.Editor editor = context.getSharedPreferences("skill-bar", Context.MODE_PRIVATE).edit();
        synchronized (combat) {
            combat.changePage(combat.barPage);
            String key = combat.state.name + ":";
            editor.putInt(key + "page", combat.barPage);
            for (int page = 0; page < 8; page++) for (int index = 0; index < 16; index++) {
                editor.putInt(key + "page:" + page + ":" + index, combat.barPages[page][index]);
                editor.putInt(key + "page:" + page + ":" + index + ":support-auto",
                        combat.supportAutoConfig[page][index]);
            }
            // Page 0 is also written under the older flat keys, which keeps the constructor's
            // fallback consistent with the newer keys.
            for (int index = 0; index < 16; index++) editor.putInt(key + index, combat.barPages[0][index]);
        }
        // apply() writes asynchronously. Clearing key afterwards forces the HUD to be rebuilt from
        // the saved bar.
        editor.apply();
        key = "";
    }

    /**
     * Saves the bar first, then writes x, y and scale for all 22 homes. Because all three are
     * always written, the next load never takes the NaN path for an existing character.
     */
    void saveLayout() {
        save();
        SharedPreferences.Editor e = context.getSharedPreferences("skill-layout",
                Context.MODE_PRIVATE).edit();
        e.putInt(combat.state.name + ":enabled", layout.enabledSlots);
        for (int index = 0; index < SkillLayout.COUNT; index++) {
            String key = combat.state.name + ":" + index + ":";
            e.putFloat(key + "x", layout.homes[index][0]).putFloat(key + "y",
                    layout.homes[index][1]).putFloat(key + "s", layout.homes[index][2]);
        }
        e.apply();
        key = "";
    }

    /**
     * 32 opens the layout editor; 30 and 31 move to the previous or next page. barPage ± 1 is
     * passed to changePage unchecked, so any range rule belongs to changePage, and the result is
     * saved.
     */
    void controlCommand(int control) {
        if (control == 32) {
            showEditor();
            return;
        }
        if (control == 30 || control == 31) {
            synchronized (combat) {
                combat.changePage(combat.barPage + (control == 30 ? -1 : 1));
            }
            save();
        }
    }

    /**
     * Expects exactly four ints, which are passed straight to moveBinding. Nothing is saved or
     * announced unless moveBinding returns true, and a negative third value selects the removal
     * message.
     */
    void dropBinding(int[] drop) {
        if (drop == null || drop.length != 4) return;
        if (!combat.moveBinding(drop[0], drop[1], drop[2], drop[3])) return;
        save();
        synchronized (combat) {
            combat.say(drop[2] < 0 ? "Skill barından kaldırıldı" : "Skill yuvaları taşındı",
                    WorldCombat.time());
        }
    }

    /**
     * Draws a 54-unit icon centered on the finger. The hint box is clamped to x 4..760 and to y at
     * least 145, so it stays on the logical screen near the top.
     */
    void dragIcon(Canvas c, int id, float x, float y) {
        RectF rect = new RectF(x - 27, y - 27, x + 27, y + 27);
        circle(c, id, rect);
        float lx = Math.max(4, Math.min(760, x - 115));
        float ly = Math.max(145, y - 65);
        box(c, lx, ly - 19, 256, 24, 0xDD301B12);
        text(c, "Bar dışına bırak: kaldır", lx + 8, ly - 2, 13, 0xFFFFDB94);
    }

    /**
     * Negative ids stand for items. Widening to long before negating keeps Integer.MIN_VALUE
     * positive (2147483648) instead of overflowing.
     */
    Bitmap icon(int id) {
        if (id < 0) return itemIcon(-(long) id);
        if (icons.containsKey(id)) return icons.get(id);
        Bitmap bitmap = null;
        // A decode or open failure leaves bitmap null, and that null is cached, so the file is not
        // tried again.
        try (InputStream in = PatchAssets.open(context, skillIconPath(context, id))) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception ignored) {
        }
        icons.put(id, bitmap);
        return bitmap;
    }

    private static Map<Integer, Integer> skillAlias;

    /**
     * The alias table is loaded once, shared by all instances, and guarded by the class lock. Each
     * entry maps a skill id to the id whose icon file it uses: an entry "1001":"1000" makes id
     * 1001 load live/skill-icons/1000.png.
     */
    static synchronized String skillIconPath(Context context, int id) {
        if (skillAlias == null) {
            skillAlias = new HashMap<>();
            try (InputStream in = PatchAssets.open(context,
                    "live/skill-icons/alias.json")) {
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int read; (read = in.read(chunk)) > 0; ) raw.write(chunk, 0, read);
                JSONObject table = new JSONObject(raw.toString("UTF-8"));
                for (Iterator<String> it = table.keys(); it.hasNext(); ) {
                    String key = it.next();
                    skillAlias.put(Integer.parseInt(key), Integer.parseInt(table.getString(key)));
                }
            } catch (Exception ignored) {
            }
        }
        Integer alias = skillAlias.get(id);
        return "live/skill-icons/" + (alias == null ? id : alias) + ".png";
    }

    /**
     * Returns null for unknown items or icon numbers ≤ 0. Unlike icon(), a failed decode is not
     * cached, so it is retried on the next call.
     */
    Bitmap itemIcon(long id) {
        ItemCatalog.Row row = combat.catalog.items.get(id);
        if (row == null || row.icon <= 0) return null;
        Bitmap bitmap = itemIcons.get(row.icon);
        if (bitmap != null) return bitmap;
        try (InputStream in = PatchAssets.open(context,
                "live/item-icons/" + row.icon + ".png")) {
            bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) itemIcons.put(row.icon, bitmap);
        } catch (Exception ignored) {
        }
        return bitmap;
    }

    /**
     * A null item passes a null catalog row to ItemAmounts.display.
     */
    int itemCount(WorldSession.Item item) {
        return ItemAmounts.display(item == null ? null :
                combat.catalog.items.get(item.id), item);
    }

    /**
     * item must be non-null here because item.id is read directly.
     */
    void item(Canvas c, WorldSession.Item item, RectF r) {
        drawItem(c, item.id, r, itemCount(item));
    }

    void item(Canvas c, long id, RectF r, int amount) {
        ItemCatalog.Row row = combat.catalog.items.get(id);
        drawItem(c, id, r, ItemAmounts.preview(row, amount));
    }

    /**
     * Draws a background box, then the icon. Without an icon a nonzero id shows its last three
     * digits, so 120345 shows "#345". The count is drawn only for positive ids and only when
     * ItemAmounts.showCount allows it.
     */
    private void drawItem(Canvas c, long id, RectF r, int count) {
        box(c, r.left, r.top, r.width(), r.height(), 0xFF142331);
        Bitmap bitmap = itemIcon(id);
        if (bitmap != null) {
            p.setAlpha(255);
            c.drawBitmap(bitmap, null, r, p);
        } else if (id != 0) text(c, "#" + id % 1000L, r.left + 4, r.centerY(), 11, 0xFFB4BDC8);
        if (id > 0 && ItemAmounts.showCount(combat.catalog.items.get(id), count))
            text(c, count + "", r.left + 3, r.bottom - 4, 12, 0xFFFFFFFF);
    }

    void hudArt(Canvas c, String file, Rect source, RectF target) {
        // Missing art draws nothing. The shader is cleared and the color set to opaque white so
        // that earlier Paint changes cannot tint the bitmap.
        Bitmap art = skin.image(file);
        if (art == null) return;
        p.setColor(0xFFFFFFFF);
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);
        c.drawBitmap(art, source, target, p);
    }

    void hudButton(Canvas c, String label, RectF r, boolean pressed) {
        // Pressed and normal states use different source rectangles from the same hud-main.png
        // sheet.
        hudArt(c, "hud-main.png", pressed ? new Rect(185, 178, 273, 215)
                : new Rect(48, 125, 136, 162), r);
        p.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        p.setTextSize(13);
        // Shrinks the label to fit the button with 5 units of padding per side. At width 60 with a
        // label measuring 80 at size 13, size = 50 × 13 / 80 ≈ 8.1; the result never exceeds 13.
        float size = Math.min(13, Math.max(4, r.width() - 10) * 13
                / Math.max(1, p.measureText(label)));
        p.setTextSize(size);
        text(c, label, r.centerX() - p.measureText(label) / 2,
                r.centerY() + size * 0.34f, size, pressed ? 0xFFFFDF8A : 0xFFEEE7D7);
    }

    /**
     * Scale applied to the whole bottom bar around the point (512, height); bottomScale() always
     * returns it.
     */
    static final float BOTTOM_BASE = 0.7f;

    float bottomScale() {
        return BOTTOM_BASE;
    }

    float bottomBarHeight(float height) {
        // The ±1e9 limits fall outside the ±1e8 tests in the three-argument overload, so this call
        // counts as unclipped and uses the minimum top.
        return bottomBarHeight(height, -1e9f, 1e9f);
    }

    // Height of the bar's opaque top edge above the bottom; when limited to [left, right]
    // the median of the sampled columns is used.
    float bottomBarHeight(float height, float left, float right) {
        // Widgets are laid out at full size in 1024-wide space and then mapped through the same
        // center scaling as bottom(), so with scale 0.7 a widget edge at x = 0 lands at 153.6.
        float scale = bottomScale();
        // The result is returned in scaled units, for example height 576 with support 500 gives
        // (576 − 500) × 0.7 = 53.2.
        boolean clipped = left > -1e8f || right < 1e8f;
        TreeMap<Integer, Float> samples = new TreeMap<>();
        float support = height;
        for (UiStudio.Widget widget : bottomLayout.widgets) {
            if (!bottomLayout.visible(widget) || widget.sprite == null) continue;
            // Opaque columns spread evenly across the widget's scaled width. Each integer x bin
            // keeps the highest opaque edge (smallest y) over all widgets.
            RectF r = bottomLayout.bounds(widget, 1024, height);
            float x0 = (r.left - 512) * scale + 512;
            float x1 = (r.right - 512) * scale + 512;
            if (x1 < left || x0 > right) continue;
            float[] inset = barTopInset.get(widget);
            if (inset == null) {
                inset = opaqueInsets(widget);
                barTopInset.put(widget, inset);
            }
            if (inset.length == 0) {
                // Widgets without an alpha profile contribute their bounds.
                support = Math.min(support, r.top);
                continue;
            }
            for (int i = 0; i < inset.length; i++) {
                float x = x0 + (i + 0.5f) / inset.length * (x1 - x0);
                // Columns outside [left, right] are skipped, and so are columns whose opaque edge
                // falls at or below the widget's bottom. A fully transparent column keeps inset =
                // widget.box[3].
                if (x < left || x > right || r.top + inset[i] >= r.bottom) continue;
                support = Math.min(support, r.top + inset[i]);
                int bin = (int) Math.floor(x);
                Float current = samples.get(bin);
                samples.put(bin, current == null ? r.top + inset[i] : Math.min(current, r.top + inset[i]));
            }
        }
        // When a range was given, the median bin is used (the upper middle for an even count), so
        // a single tall ornament does not lift the result. A range with no samples returns 0.
        if (clipped && !samples.isEmpty()) {
            float[] values = new float[samples.size()];
            int index = 0;
            for (float value : samples.values()) values[index++] = value;
            Arrays.sort(values);
            support = values[values.length / 2];
        } else if (clipped) return 0;
        return Math.max(0, height - support) * scale;
    }

    // Alpha profile of the opaque bottom shell in the bar sprite's vertical space.
    float[] opaqueInsets(UiStudio.Widget widget) {
        // For each pixel column inside the sprite's uv rectangle, finds the first row from the top
        // with alpha above 128 and scales its offset to widget.box[3]. With 40 rows, the first
        // opaque row at 10 and box[3] = 80, the inset is 20.
        try {
            Bitmap art = studio.texture(widget.sprite.texture);
            int width = art.getWidth(), height = art.getHeight();
            int left = Math.max(0, (int) (widget.sprite.uv[0] * width));
            int right = Math.min(width, (int) Math.ceil(widget.sprite.uv[2] * width));
            int top = Math.max(0, (int) (widget.sprite.uv[1] * height));
            int bottom = Math.min(height, (int) Math.ceil(widget.sprite.uv[3] * height));
            if (right <= left || bottom <= top) return new float[0];
            // The whole texture is copied, not only the uv rectangle, so the row index y × width +
            // x addresses the full bitmap.
            int[] pixels = new int[width * height];
            art.getPixels(pixels, 0, width, 0, 0, width, height);
            float traversal = widget.box[3];
            float[] inset = new float[right - left];
            Arrays.fill(inset, traversal);
            for (int x = left; x < right; x++) for (int y = top; y < bottom; y++) {
                if ((pixels[y * width + x] >>> 24) > 128) {
                    inset[x - left] = (float) (y - top) / (bottom - top) * traversal;
                    break;
                }
            }
            return inset;
        } catch (RuntimeException e) {
            return new float[0];
        }
    }

    /**
     * Applies the inverse of bottom()'s transform before hit testing. With scale 0.7 a tap at x =
     * 582 maps to (582 − 512) / 0.7 + 512 = 612.
     */
    int menuHit(float x, float y, float height) {
        float scale = bottomScale();
        return bottomLayout.hit((x - 512) / scale + 512, (y - height) / scale + height,
                1024, height);
    }

    /**
     * Builds the flat region list sent to NativeWorld: records of five floats, with skill regions
     * after the first record and menu regions after those. Only indices 1–4 of each menu record
     * are mapped through the bar scale, and index 0 is copied unchanged.
     */
    float[] controls(float height) {
        float[] skills = layout.regions(height, panelWidth);
        float[] menu = bottomLayout.regions(1024, height);
        float[] values = new float[skills.length + 5 + menu.length];
        float scale = bottomScale();
        if (scale != 1f) for (int i = 0; i + 4 < menu.length; i += 5) {
            menu[i + 1] = (menu[i + 1] - 512) * scale + 512;
            menu[i + 2] = (menu[i + 2] - height) * scale + height;
            menu[i + 3] *= scale;
            menu[i + 4] *= scale;
        }
        // The first record is placed far off-screen (−10000, −10000), so no touch can ever hit it;
        // its last two values stay 0.
        values[0] = -100;
        values[1] = -10_000;
        values[2] = -10_000;
        System.arraycopy(skills, 0, values, 5, skills.length);
        System.arraycopy(menu, 0, values, 5 + skills.length, menu.length);
        return values;
    }

    /**
     * translate then scale is a scale about (512, height), which keeps the bar centered on the
     * bottom edge. With scale 0.7 and height 576 the offset is (153.6, 172.8).
     */
    void bottom(Canvas c, int height) {
        float scale = bottomScale();
        int save = c.save();
        c.translate(512 * (1 - scale), height * (1 - scale));
        c.scale(scale, scale);
        // The unread indicator flips every half second, since (int)(time × 2) % 2 changes at each
        // 0.5 s step. The brand string comes from the "game-ui" preferences.
        studio.bottom(c, bottomLayout, height, pressedControl(),
                session == null ? 0 : session.threadCount(), session != null && session.unread > 0
                        && (int) (WorldCombat.time() * 2.0) % 2 == 0,
                context.getSharedPreferences("game-ui", Context.MODE_PRIVATE).getString("brand", ""));
        c.restoreToCount(save);
    }

    /**
     * Sets every Paint property it uses, so it does not rely on earlier helpers; the typeface is
     * recreated on each call.
     */
    void text(Canvas c, String value, float x, float y, float size, int color) {
        p.setColor(color);
        p.setTextSize(size);
        p.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        p.setStyle(Paint.Style.FILL);
        c.drawText(value, x, y, p);
    }

    void box(Canvas c, float x, float y, float w, float h, int color) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        c.drawRoundRect(x, y, x + w, y + h, 8, 8, p);
    }

    /**
     * Same fitting rule as hudButton, with a 16-unit cap and 6 units of padding per side.
     */
    void button(Canvas c, String value, float x, float y, float w, float h, boolean pressed) {
        skin.art(c, pressed ? "pressed.png" : "button.png", new RectF(x, y, x + w, y + h));
        p.setTextSize(16);
        float size = Math.min(16, Math.max(4, w - 12) * 16 / Math.max(1, p.measureText(value)));
        p.setTextSize(size);
        text(c, value, x + (w - p.measureText(value)) / 2, y + h / 2 + size * 0.34f,
                size, pressed ? 0xFFFFDF8A : 0xFFEEE7D7);
    }

    /**
     * values are {x, y, width, height}; the result is the matching left/top/right/bottom
     * rectangle.
     */
    RectF rect(float[] values) {
        return new RectF(values[0], values[1], values[0] + values[2], values[1] + values[3]);
    }

    /**
     * Uses the drawHeight from the most recent draw, so hit rectangles follow the last rendered
     * height.
     */
    RectF slot(int i) {
        return rect(layout.rect(SkillLayout.controlForSlot(i), drawHeight, panelWidth));
    }

    /**
     * Id 0 uses frame art 7 with no icon. Any other id has its icon clipped to the oval well and
     * then frame 2 drawn on top.
     */
    void circle(Canvas c, int id, RectF r) {
        int art = 2;
        if (id == 0) art = 7;
        else {
            RectF area = ControlArt.well(r);
            Path path = new Path();
            path.addOval(area, Path.Direction.CW);
            c.save();
            c.clipPath(path);
            skillIcon(c, id, area, false);
            c.restore();
        }
        this.art.draw(c, art, r, false);
    }

    /**
     * fraction is clamped to 0..1 and shows that share of the sprite from the left; a value of
     * 0.25 reveals the left quarter.
     */
    void hudProgress(Canvas c, Rect source, RectF target, float fraction) {
        int save = c.save();
        c.clipRect(target.left, target.top, target.left + target.width()
                * Math.max(0, Math.min(1, fraction)), target.bottom);
        hudArt(c, "hud-state.png", source, target);
        c.restoreToCount(save);
    }

    void vitalText(Canvas c, String value, RectF target, float requestedSize, int color) {
        p.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        p.setTextSize(requestedSize);
        // Text is scaled down until it fits the target width and never grows past requestedSize.
        // The baseline sits on target.bottom.
        float size = Math.min(requestedSize, Math.max(1, target.width()) * requestedSize
                / Math.max(1, p.measureText(value)));
        p.setTextSize(size);
        p.setShadowLayer(1.5f, 0, 1, 0xFF000000);
        text(c, value, target.centerX() - p.measureText(value) / 2, target.bottom,
                size, color);
        // The shadow is cleared here because p is shared and the other helpers do not reset it.
        p.clearShadowLayer();
    }

    /**
     * Fills each widget's placeholders from the snapshot. Locale.ROOT keeps '.' as the decimal
     * point, so exp 1234 of 5000 shows 24.68, and maxExp 0 shows 0.00 instead of dividing by zero.
     */
    void vitals(Canvas c) {
        WorldSession.Snapshot s = combat.state;
        float expFraction = s.maxExp > 0 ? s.exp / (float) s.maxExp : 0;
        for (UiStudio.Widget widget : vitalLayout.widgets) {
            if (!vitalLayout.visible(widget)) continue;
            RectF r = vitalLayout.bounds(widget, 1024, drawHeight);
            String value = vitalLayout.text(widget);
            float progress = -1;

            switch (widget.binding) {
                case "vitals.name" -> value = value.replace("{name}", WireNames.display(s.name));
                case "vitals.level" -> value = value.replace("{level}", s.level + "");
                case "vitals.hp" -> {
                    // max(1, maxHp) avoids dividing by zero. The ratio is not clamped here; the
                    // clip rectangle below clamps it.
                    progress = s.hp / (float) Math.max(1, s.maxHp);
                    value = value.replace("{hp}", s.hp + "").replace("{maxHp}", s.maxHp + "");
                }
                case "vitals.mp" -> {
                    progress = s.mp / (float) Math.max(1, s.maxMp);
                    value = value.replace("{mp}", s.mp + "").replace("{maxMp}", s.maxMp + "");
                }
                case "vitals.exp" -> {
                    progress = expFraction;
                    value = value.replace("{percent}", String.format(Locale.ROOT, "%.2f", 100 * expFraction));
                }
                case "vitals.position" -> value = value
                        .replace("{x}", String.format(Locale.ROOT, "%.0f", combat.x))
                        .replace("{z}", String.format(Locale.ROOT, "%.0f", combat.z));
                case "vitals.metrics" -> value = value
                        .replace("{fps}", measuredFps < 0 ? "--" : measuredFps + "")
                        .replace("{ping}", s.pingMs < 0 ? "--" : s.pingMs + " ms");
                default -> {
                }
            }

            // Bars clip only the sprite to the filled fraction and then draw the label unclipped.
            // Widgets without a progress value go through the generic studio.draw.
            if (progress >= 0) {
                int save = c.save();
                c.clipRect(r.left, r.top, r.left + r.width() * Math.max(0, Math.min(1, progress)), r.bottom);
                studio.image(c, widget.sprite, r);
                c.restoreToCount(save);
                studio.label(c, widget, value, r, widget.color);
            } else studio.draw(c, vitalLayout, widget, r, value, "", widget.color);
        }
    }

    /**
     * Without a decoded bitmap it draws "+" for an empty slot or the last three digits of the id.
     * Locked icons are dimmed to alpha 70 and covered with a dark box and a label.
     */
    void skillIcon(Canvas c, int id, RectF r, boolean disabled) {
        box(c, r.left, r.top, r.width(), r.height(), 0xEE111B25);
        Bitmap skill = icon(id);
        if (skill != null) {
            p.setAlpha(disabled ? 70 : 255);
            c.drawBitmap(skill, null, r, p);
            p.setAlpha(255);
        } else {
            text(c, id == 0 ? "+" : Integer.toString(id % 1000), r.left + 13, r.top + r.height() / 2 + 7, 18, 0xFFE5D4A1);
        }
        if (disabled) {
            box(c, r.left, r.top, r.width(), r.height(), 0x99060810);
            text(c, "KİLİTLİ", r.left + 5, r.bottom - 8, 11, 0xFFD6C4AC);
        }
    }

    void draw(Canvas c, int height, boolean noHud) {
        draw(c, height, noHud, true);
    }

    /**
     * Stores height for slot() and reads all combat state under one lock. gameplay false leaves
     * out the combat canvas; noHud true leaves out the bar and vitals.
     */
    void draw(Canvas c, int height, boolean noHud, boolean gameplay) {
        drawHeight = height;
        double now = WorldCombat.time();
        synchronized (combat) {
            if (!noHud) {
                bottom(c, height);
                vitals(c);
            }
            if (gameplay) {
                combatCanvas.draw(c, now);
            }
            if (noHud) return;
        }
    }

    /**
     * Runs on the main thread. A nation change is handled first so the reset key takes part in
     * this same pass.
     */
    void update() {
        if (closed) return;
        if (designNation != combat.state.nation) {
            designNation = combat.state.nation;
            combatCanvas.refreshNation();
            bottomLayout = studio.screen(UiStudio.nationId("bottom-bar", designNation));
            key = "";                              // force a control/menu rebuild for the new bar
        }
        if (dailyQuestPanel != null) dailyQuestPanel.refresh(!panelsSuppressed);
        if (letterPanel != null) letterPanel.refresh(!panelsSuppressed);
        combat.log.flushWind(WorldCombat.time());
        if (geniePanel != null) geniePanel.refresh();
        if (topNotice != null) topNotice.refresh(!panelsSuppressed);
        if (partyHud != null) partyHud.refresh(!panelsSuppressed);
        if (vitalShortcuts != null) vitalShortcuts.refresh(!panelsSuppressed);
        // The right-top HUD is refreshed before its visibility is read, and that visibility then
        // reserves space at the top of the buff panel and on the right of the camera panel.
        if (rightTopHud != null) {
            rightTopHud.refresh(!panelsSuppressed && panelWidth == 0 && dialog == null);
            boolean rightHudVisible = rightTopHud.window.isShowing();
            if (buffPanel != null) {
                buffPanel.reservedTop = rightHudVisible ? rightTopHud.bottom + rightTopHud.scale * 4 : 0;
                buffPanel.reservedLeft = rightHudVisible ? rightTopHud.left : Float.MAX_VALUE;
            }
            if (cameraPanel != null)
                cameraPanel.rightInset = rightHudVisible ? 127 * rightTopHud.scale : 0;
        }
        if (eventHud != null) eventHud.refresh(!panelsSuppressed && panelWidth == 0 && dialog == null);
        if (collectionRaceHud != null) collectionRaceHud.refresh(!panelsSuppressed && panelWidth == 0 && dialog == null);
        if (targetHud != null) targetHud.refresh(!panelsSuppressed);
        if (cameraPanel != null) cameraPanel.refresh(!panelsSuppressed && panelWidth == 0 && dialog == null, buffPanel);
        if (!panelsSuppressed) {
            if (buffPanel != null) buffPanel.refresh();
            if (chatPanel != null) chatPanel.refresh();
            if (infoPanel != null) infoPanel.refresh();
        }
        if (whisperPanel != null) whisperPanel.refresh(!panelsSuppressed);
        if (serverNotices != null) serverNotices.refresh(!panelsSuppressed);
        // Drains every queued native bar drop, stopping when barDrop() returns null.
        int[] barDrop;
        while ((barDrop = NativeWorld.barDrop()) != null) dropBinding(barDrop);
        synchronized (combat) {
            if (savedBarReset != combat.barResetRevision) {
                savedBarReset = combat.barResetRevision;
                save();
            }
        }
        // FPS is measured over windows of at least one second: 63 frames in 1050 ms gives
        // round(60.0) = 60. The first call only starts the window.
        long nowMs = SystemClock.elapsedRealtime();
        long frames = NativeWorld.frameCount();
        if (fpsAt == 0) {
            fpsAt = nowMs;
            fpsFrames = frames;
        } else if (nowMs - fpsAt >= 1_000) {
            measuredFps = (int) Math.round((frames - fpsFrames) * 1000.0 / (nowMs - fpsAt));
            fpsAt = nowMs;
            fpsFrames = frames;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Logical height follows the screen's aspect at a width of 1024, but never below 576. A
        // 2400×1080 screen gives 461, which becomes 576.
        int height = Math.max(576, Math.round(1024f * metrics.heightPixels / metrics.widthPixels));
        // barDrag holds the slot index, the x and y position, and an active flag. The overlay is
        // shown only for slots 0..15 while the flag is nonzero and no dialog is open.
        float[] barDrag = NativeWorld.barDragState();
        if (context instanceof Activity) {
            boolean visible = dialog == null && barDrag[0] >= 0 && barDrag[0] < 16
                    && barDrag[3] != 0;
            if (visible) {
                if (nativeSkillOverlay == null)
                    nativeSkillOverlay = new ItemDragOverlay((Activity) context, this, true);
                nativeSkillOverlay.update(combat.bar[(int) barDrag[0]], barDrag[1], barDrag[2]);
            } else if (nativeSkillOverlay != null && nativeSkillOverlay.id != 0)
                nativeSkillOverlay.close();
        }
        String menuKey, signature;
        synchronized (combat) {
            WorldSession.Snapshot s = combat.state;
            double cooldownNow = WorldCombat.time();
            StringBuilder skillState = new StringBuilder();
            boolean active = false;
            // Each slot adds its availability, and item slots add their current count, so a
            // cooldown or a change in stack size changes the signature.
            for (int id : combat.bar) {
                CombatCatalog.Skill skill = combat.catalog.resolve(id);
                skillState.append(combat.unavailable(skill, cooldownNow));
                if (skill != null) {
                    double cooled = combat.cooldowns.getOrDefault(skill.id(), 0.0);
                    if (skill.potion()) cooled = Math.max(cooled, combat.potionUntil);
                    active |= cooled > cooldownNow;
                }
                if (id < 0) for (WorldSession.Item item : s.items) if (item != null
                        && item.id == -(long) id) skillState.append(itemCount(item)).append('/');
            }
            // While any bar cooldown is running, this value changes five times a second, so the
            // picture is re-recorded at that rate; when nothing is cooling it stays 0.
            int animation = active ? (int) (cooldownNow * 5) : 0;
            menuKey = pressedControl() + ":" + height + ":" + panelWidth + ":" +
                    combat.targetFilter + ":" + combat.autoZ
                    + combat.status + combat.target + combat.targetHp + combat.targetMax + combat.auto
                    + Arrays.toString(combat.bar) + ":" + s.hp + ":" + s.maxHp + ":" + s.mp
                    + ":" + s.maxMp + ":" + s.exp + ":" + s.maxExp + ":" + s.level + ":"
                    + s.name + ":" + Math.round(combat.x) + ":" + Math.round(combat.z)
                    + ":" + measuredFps + ":" + s.pingMs + ":"
                    + combat.barPage + ":" + (cooldownNow < combat.statusUntil) + ":" + skillState + animation;
        }
        menuKey += session == null ? "" : ":" + session.pmRevision + ":"
                + (session.unread > 0 ? (int) (WorldCombat.time() * 2) : 0);
        // The studio generation is part of the signature, so a reloaded UI definition also forces
        // a rebuild.
        menuKey += ":" + (combat.genie != null && combat.genie.state.running()) + ":" + studio.generation();
        // An active area selection must also invalidate the control key.
        signature = menuKey + ":area=" + (combat.selectingArea != null);
        // An unchanged signature skips all native calls and recording; the previously submitted
        // picture is kept.
        if (signature.equals(key)) return;
        key = signature;
        // Fixed logical height gives stable hit targets; native painting scales to the available width.
        int width = Math.min(1920, metrics.widthPixels);
        width = Math.max(1024, width);
        int paintHeight = Math.round(height * width / 1024f);
        if (paintHeight > 2048) {   // clamp oversized textures back to the logical size
            paintHeight = height;
            width = 1024;
        }
        NativeWorld.controls(controls(height));
        synchronized (combat) {
            // Copies the 16 slots into a 17-entry array whose extra last entry starts at 0 before
            // the mask bits are set.
            int[] bindings = Arrays.copyOf(combat.bar, 17);
            // Bit i of the last entry marks a ground-targeted skill in slot i.
            for (int i = 0; i < 16; i++) {
                CombatCatalog.Skill skill = combat.catalog.resolve(combat.bar[i]);
                if (skill != null && skill.groundSelectable()) bindings[16] |= 1 << i;
            }
            NativeWorld.barBindings(combat.barPage, bindings);
        }
        Picture picture = new Picture();
        Canvas c = picture.beginRecording(width, paintHeight);
        c.scale(width / 1024f, paintHeight / (float) height);
        // While a dialog holds the panel, the combat canvas is left out of this picture;
        // Tree.onDraw draws it itself through draw(c, h, true).
        draw(c, height, false, dialog == null || panelOwner != dialog);
        picture.endRecording();
        raster.submit(picture, width, paintHeight);
        hudUploads++;
    }

    /** Mirrors the host window's fullscreen state and display-cutout policy onto a child dialog. */
    void matchGameWindow(Dialog dialog) {
        // Does nothing unless the context is an Activity, because the source window comes from it.
        if (!(context instanceof Activity)) return;
        Window source = ((Activity) context).getWindow();
        Window target = dialog.getWindow();
        // Only the fullscreen bit is copied; the dialog's other flags stay as they are.
        target.setFlags(source.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        target.getDecorView().setSystemUiVisibility(source.getDecorView().getSystemUiVisibility());
        // Display-cutout mode exists from API 28, so older devices only get the fullscreen and
        // system-UI flags.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams params = target.getAttributes();
            params.layoutInDisplayCutoutMode = source.getAttributes().layoutInDisplayCutoutMode;
            target.setAttributes(params);
        }
    }

    /**
     * Acts as a toggle: a second call dismisses the open dialog instead of opening another. The
     * tree slides in from the right over 180 ms, starting 360/1024 of the screen width away, and
     * claims a 360-unit panel.
     */
    void showTree() {
        if (closed) return;
        if (dialog != null) {
            dialog.dismiss();
            return;
        }
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Tree tree = new Tree();
        dialog.setContentView(tree);
        tree.setTranslationX(context.getResources().getDisplayMetrics().widthPixels * 360f / 1024f);
        tree.animate().translationX(0).setDuration(180).start();
        final Dialog active = dialog;
        panel(active, 360);
        // The identity checks keep a late dismiss from clearing a newer dialog. Closing the tree
        // always saves the bar, since skills can be dropped onto it while the tree is open.
        dialog.setOnDismissListener(finished -> {
            if (dialog == active) dialog = null;
            clearPanel(active);
            save();
        });
        // These flags let touches outside the dialog reach the game. They are set before show()
        // and re-applied after matchGameWindow.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
        dialog.show();
        matchGameWindow(dialog);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
        dialog.getWindow().setLayout(-1, -1);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Replaces any open dialog. The old dialog's dismiss listener can run after editor is
     * installed, and its identity checks then leave dialog and panelOwner pointing at the editor.
     * Panel width 0 keeps the full layout while still marking a dialog as the panel owner.
     */
    void showEditor() {
        if (closed) return;
        if (dialog != null) dialog.dismiss();
        Dialog editor = new Dialog(context);
        SkillEditor canvas = new SkillEditor(this);
        dialog = editor;
        panel(editor, 0);
        editor.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editor.setContentView(canvas);
        editor.setOnDismissListener(finished -> {
            canvas.dismissed();
            if (dialog == editor) dialog = null;
            clearPanel(editor);
        });
        editor.show();
        editor.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        editor.getWindow().setLayout(-1, -1);
        editor.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        key = "";
    }

    /**
     * Panels are disposed first. closed is set before the rasterizer closes, so any update still
     * posted returns at once. Bitmaps are released only in the callback given to raster.close.
     */
    void close() {
        if (dailyQuestPanel != null) dailyQuestPanel.dispose();
        if (letterPanel != null) letterPanel.dispose();
        if (eventHud != null) eventHud.dispose();
        if (collectionRaceHud != null) collectionRaceHud.dispose();
        if (geniePanel != null) geniePanel.dispose();
        if (topNotice != null) topNotice.dispose();
        if (serverNotices != null) serverNotices.dispose();
        if (partyHud != null) partyHud.dispose();
        if (itemDragOverlay != null) itemDragOverlay.close();
        if (nativeSkillOverlay != null) nativeSkillOverlay.close();
        if (vitalShortcuts != null) vitalShortcuts.dispose();
        if (rightTopHud != null) rightTopHud.dispose();
        if (targetHud != null) targetHud.dispose();
        if (cameraPanel != null) cameraPanel.dispose();
        if (chatPanel != null) chatPanel.dispose();
        if (infoPanel != null) infoPanel.dispose();
        if (buffPanel != null) buffPanel.dispose();
        if (resetConfirmation != null) resetConfirmation.dismiss();
        closed = true;
        raster.close(() -> {
            skin.close();
            source.close();
            art.close();
            itemIcons.evictAll();
            for (Bitmap bitmap : icons.values()) if (bitmap != null) bitmap.recycle();
        });
        // Dismissing after closed is set means the dialog's listener, which still saves, posts an
        // update that does nothing; removeCallbacksAndMessages then drops any pending posts.
        if (dialog != null) dialog.dismiss();
        ui.removeCallbacksAndMessages(null);
    }

    /**
     * verify is the gate the tree builds from the hold gesture together with the pointRevision
     * captured at press time.
     */
    interface Allocate { void run(int control, int amount, BooleanSupplier verify); }

    /** Full-screen native skill tree; known skills can be dragged onto the bar. */
    final class Tree extends View {
        /**
         * pointGesture is true while a touch that began on the skill-point panel is being handled,
         * and pointPressed is the panel hit it started on.
         */
        final OverlayGesture gestures = new OverlayGesture();
        final SkillPointPanel pointPanel = new SkillPointPanel(context);
        boolean pointGesture;
        int pointPressed;
        final ItemDragOverlay dragOverlay =
                new ItemDragOverlay((Activity) context, CombatHud.this, true);
        final HotbarDrag barDrag = new HotbarDrag(CombatHud.this);
        /**
         * Repeats an allocation while a plus button is held; the same instance serves both the
         * point panel and the book's plus buttons.
         */
        final HoldRepeat hold = new HoldRepeat(this, 75);
        final InventoryStudio book;
        /**
         * tab indexes categories; page shows six skills at a time; drag is the id of the skill
         * being dragged, or −1.
         */
        int tab, page = 0, selectedMp, drag = -1;
        String selected = "Skill ikonunu dairesel bara sürükle";
        /**
         * Tab i shows tree categories[i]. Plus button i and the per-tree point counters use
         * categories[i + 1], so plus-0 maps to tree 5.
         */
        final int[] categories = {0, 5, 6, 7, 8};

        Tree() {
            super(context);
            // Nation 1 loads the "ka" book layout and every other nation loads "el". The view uses
            // a software layer.
            book = new InventoryStudio(studio, "skills-tree-" + (combat.state.nation == 1 ? "ka" : "el"));
            studio.watch(this);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            placeBook();
        }

        @Override
        protected void onDetachedFromWindow() {
            gestures.cancel();
            pointGesture = false;
            pointPressed = 0;
            hold.stop();
            barDrag.cancel();
            drag = -1;
            dragOverlay.close();
            super.onDetachedFromWindow();
        }

        // Whether a reference point lies over a visible chat panel.
        boolean chatArea(float dx, float dy) {
            // Chat panels give reference coordinates measured from the bottom edge, so the top is
            // drawHeight − gap − height.
            for (ChatPanel panel : new ChatPanel[]{chatPanel, infoPanel}) {
                if (panel == null || !panel.window.isShowing()) continue;
                float sy = drawHeight - panel.referenceGap() - panel.referenceHeight();
                if (dx >= panel.referenceX()
                        && dx <= panel.referenceX() + panel.referenceWidth()
                        && dy >= sy && dy <= sy + panel.referenceHeight()) return true;
            }
            return false;
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // The predicate marks points in the play area to the left of the book (x < 664) that
            // are not over chat, the point panel, the menu or the bar. A null result means the
            // event is consumed with nothing for the tree to handle.
            e = gestures.split(e, this, (dx, dy) -> dx < 664 && !chatArea(dx, dy)
                    && !pointPanel.captures(dx, dy, combat.points[0])
                    && menuHit(dx, dy, drawHeight) == 0 && layout.hit(dx, dy, drawHeight, panelWidth) == 0);
            if (e == null) return true;
            try {
                return treeTouch(e);
            } finally {
                // The split event is recycled after handling, so treeTouch must not keep a
                // reference to it.
                e.recycle();
            }
        }

        void placeBook() {
            // The book is pinned at x 664 and 354 units wide; its height follows drawHeight but is
            // never below 440.
            book.at(664, 22, 354, Math.max(440, drawHeight - 67));
        }

        void drawPoints(Canvas c) {
            pointPanel.draw(c, CombatHud.this);
        }

        /**
         * Returns true when the touch belongs to the point panel. On DOWN, hits of 100 and above
         * are plus buttons mapped through categories[hit − 99], so 100 means tree 5.
         */
        boolean pointTouch(MotionEvent e, float dx, float dy, float height) {
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                pointGesture = pointPanel.captures(dx, dy, combat.points[0]);
                if (!pointGesture) return false;
                barDrag.cancel();
                hold.stop();
                hold.engaged = false;
                pointPressed = pointPanel.hit(dx, dy, combat.points[0]);
                if (pointPressed >= 100) {
                    int control = categories[pointPressed - 99];
                    int amount = pointAmount;
                    // The revision is captured at press time. The callback refuses once
                    // combat.pointRevision moves or the allocation is no longer allowed, and it
                    // returns true only for single-point steps.
                    int revision = combat.pointRevision;
                    hold.begin(e, (sx, sy) -> pointPanel.hit(sx * 1024f / getWidth(),
                            sy * height / getHeight(), combat.points[0]) == pointPressed,
                            gate -> {
                        synchronized (combat) {
                            if (revision != combat.pointRevision
                                    || !combat.canAllocate(control, amount)) return false;
                        }
                        allocate.run(control, amount,
                                () -> gate.getAsBoolean() && revision == combat.pointRevision);
                        return amount == 1;
                    });
                }
                invalidate();
                return true;
            }
            if (!pointGesture) return false;
            if (hold.engaged) hold.touch(e);
            else if (action == MotionEvent.ACTION_UP
                    && pointPanel.hit(dx, dy, combat.points[0]) == pointPressed) {
                // Only a tap that ends on the same button changes the step. 10 is accepted only
                // when at least 10 points are free.
                if (pointPressed == 1) pointAmount = 1;
                else if (pointPressed == 10 && combat.points[0] >= 10) pointAmount = 10;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_POINTER_DOWN) {
                pointGesture = false;
                hold.stop();
                hold.engaged = false;
            }
            invalidate();
            return true;
        }

        @Override public void onWindowFocusChanged(boolean hasFocus) {
            // Losing window focus drops presses, holds and drags, the same reset as detaching.
            super.onWindowFocusChanged(hasFocus);
            if (!hasFocus) {
                pointGesture = false;
                pointPressed = 0;
                hold.stop();
                barDrag.cancel();
                drag = -1;
                dragOverlay.close();
            }
        }

        /**
         * Lists the class's skills for the current tab, where a skill's id / 1000 must equal
         * classId (class 101 owns ids 101000–101999), sorted by v[1] ascending.
         */
        List<CombatCatalog.Skill> rows() {
            List<CombatCatalog.Skill> result = new ArrayList<>();
            for (CombatCatalog.Skill skill : combat.catalog.skills.values())
                if (skill.id() / 1000 == combat.state.classId && skill.tree() == categories[tab])
                    result.add(skill);
            result.sort((a, b) -> Integer.compare(a.v[1], b.v[1]));
            return result;
        }

        RectF node(int i) {
            // placeBook runs first because drawHeight, and with it the book rectangle, may have
            // changed since the last layout.
            placeBook();
            return book.rect("skill-" + i);
        }

        int plus(float x, float y) {
            // Returns −1 when no points are free, so the plus buttons do nothing; otherwise it
            // returns the tree category of the plus button hit.
            if (combat.points[0] <= 0) return -1;
            placeBook();
            for (int i = 0; i < 4; i++) if (book.contains("plus-" + i, x, y)) return categories[i + 1];
            return -1;
        }

        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            // Uses the same logical height as update(), from the view's own size, and stores it in
            // drawHeight for the HUD helpers.
            float height = Math.max(576, getHeight() * 1024f / Math.max(1, getWidth()));
            drawHeight = (int) height;
            placeBook();
            c.save();
            c.scale(getWidth() / 1024f, getHeight() / height);
            synchronized (combat) {
                String[] trees = PlayerClass.trees(combat.state.classId);
                List<CombatCatalog.Skill> skills = rows();
                // page is clamped to the last existing page: 13 skills give (13 − 1) / 6 = 2.
                page = Math.min(page, Math.max(0, (skills.size() - 1) / 6));
                for (UiStudio.Widget widget : book.screen.widgets) {
                    String uid = widget.uid;
                    String text = book.screen.text(widget), state = "";
                    // Only the job title of the character's class family is drawn, and it is
                    // marked selected for a master class.
                    if (uid.startsWith("job-title-")
                            && !uid.equals("job-title-" + PlayerClass.family(combat.state.classId))) continue;
                    if (uid.startsWith("job-title-") && PlayerClass.master(combat.state.classId))
                        state = "selected";
                    // Matches skill-0..5 and name-0..5, the six node slots on the current page;
                    // empty slots are skipped.
                    if (uid.matches("(?:skill|name)-[0-5]")) {
                        int slot = Integer.parseInt(uid.substring(uid.indexOf('-') + 1));
                        if (page * 6 + slot >= skills.size() || !book.screen.visible(widget)) continue;
                        CombatCatalog.Skill skill = skills.get(page * 6 + slot);
                        if (uid.startsWith("skill-"))
                            skillIcon(c, skill.id(), node(slot), !skill.unlocked(combat.state, combat.points));
                        else book.draw(c, uid, "", "name", skill.name + "  Lv / SP " + skill.v[1]);
                        continue;
                    }
                    if (uid.equals("points")) text = book.text(uid, "points", combat.points[0] + "");
                    else if (uid.startsWith("points-"))
                        text = book.text(uid, "points", combat.points[categories[Integer.parseInt(uid.substring(7)) + 1]] + "");
                    else if (uid.startsWith("category-")) text = book.text(uid, "title", trees[Integer.parseInt(uid.substring(9)) + 1]);
                    else if (uid.startsWith("tab-")) {
                        int index = Integer.parseInt(uid.substring(4));
                        text = book.text(uid, "title", trees[index]);
                        state = tab == index ? "selected" : "";
                    } else if (uid.equals("page")) text = book.text(uid, "page", (page + 1) + " / " + Math.max(1, (skills.size() + 5) / 6));
                    else if (uid.equals("description")) text = book.text(uid, "description", selected);
                    else if (uid.equals("mp")) text = book.text(uid, "mp", selectedMp + "");
                    else if (uid.equals("one")) state = pointAmount == 1 ? "selected" : "";
                    else if (uid.equals("ten")) state = pointAmount == 10 ? "selected" : "";
                    if (uid.startsWith("plus-") && !combat.canAllocate(categories[Integer.parseInt(uid.substring(5)) + 1], pointAmount)) state = "disabled";
                    if (uid.equals("reset") && combat.resetWaiting()) state = "disabled";
                    book.drawValue(c, uid, text, state);
                }
                // noHud true draws only the combat canvas, which the HUD picture leaves out while
                // this dialog owns the panel; the point panel is drawn above it.
                CombatHud.this.draw(c, (int) height, true);
                drawPoints(c);
            }
            c.restore();
            // Redraws every 100 ms so cooldowns and point counts stay current without a separate
            // listener.
            postInvalidateDelayed(100);
        }

        /**
         * Handlers run in priority order: point panel, overlay press tracking, bar drag, held plus
         * repeat, then the book's own handling.
         */
        public boolean treeTouch(MotionEvent e) {
            float height = Math.max(576, getHeight() * 1024f / Math.max(1, getWidth()));
            float x = e.getX() * 1024f / getWidth(), y = e.getY() * height / getHeight();
            drawHeight = (int) height;
            placeBook();
            int action = e.getActionMasked();
            if (pointTouch(e, x, y, height)) return true;
            CombatHud.this.overlayPress(e, x, y, height);
            if (barDrag.touch(e, x, y, height)) {
                // While the bar drag owns the gesture, the overlay shows its id only once the drag
                // is armed, and 0 otherwise.
                dragOverlay.update(barDrag.armed ? barDrag.id : 0L, x, y, this);
                if (action != MotionEvent.ACTION_MOVE) invalidate();
                return true;
            }
            if (action != MotionEvent.ACTION_DOWN && hold.touch(e)) return true;
            if (action == MotionEvent.ACTION_DOWN) {
                hold.stop();
                hold.engaged = false;
                int control = plus(x, y);
                if (control >= 0) {
                    int amount = pointAmount;
                    int revision = combat.pointRevision;
                    // Same hold pattern as pointTouch: the repeat continues only while the finger
                    // stays on the same plus button.
                    hold.begin(e, (sx, sy) -> plus(sx * 1024f / getWidth(), sy * height / getHeight()) == control,
                            gate -> {
                        synchronized (combat) {
                            if (revision != combat.pointRevision || !combat.canAllocate(control, amount))
                                return false;
                        }
                        allocate.run(control, amount, () -> gate.getAsBoolean()
                                && revision == combat.pointRevision);
                        return amount == 1;
                    });
                    return true;
                }
                dragX = x;
                dragY = y;
                downX = x;
                downY = y;
                synchronized (combat) {
                    List<CombatCatalog.Skill> skills = rows();
                    for (int i = 0; i < 6 && page * 6 + i < skills.size(); i++)
                        if (book.contains("skill-" + i, x, y)) {
                            CombatCatalog.Skill skill = skills.get(page * 6 + i);
                            selected = skill.description;
                            selectedMp = skill.v[3];
                            // Any visible node shows its description and cost. Only unlocked,
                            // non-passive skills can start a drag, and if several nodes contain
                            // the point the last one wins.
                            if (skill.unlocked(combat.state, combat.points) && !skill.passive()) drag = skill.id();
                        }
                }
            }
            else if (action == MotionEvent.ACTION_MOVE) { dragX = x; dragY = y; }
            else if (action == MotionEvent.ACTION_UP) {
                if (drag >= 0) {
                    // The skill is assigned to every bar slot whose rectangle contains the drop
                    // point, with a save after each one.
                    for (int i = 0; i < 16; i++)
                        if (slot(i).contains(x, y)) {
                            synchronized (combat) {
                                combat.assign(i, drag);
                            }
                            save();
                        }
                    drag = -1;
                }
                else if (Math.abs(x - downX) + Math.abs(y - downY) < 20) {
                    // Menu control 2 closes the tree, the same as the book's close button.
                    if (book.contains("close", x, y) || menuHit(x, y, height) == 2) {
                        dialog.dismiss();
                        return true;
                    }
                    if (book.contains("reset", x, y)) {
                        hold.stop();
                        // Kind 4 opens the skill-reset dialog, and nothing happens while a reset
                        // is already pending.
                        if (!combat.resetWaiting()) confirmReset(4);
                        return true;
                    }
                    boolean tabHit = false;
                    // A tab change returns to page 0.
                    for (int i = 0; i < 5; i++) if (book.contains("tab-" + i, x, y)) {
                        tab = i;
                        page = 0;
                        tabHit = true;
                        break;
                    }
                    if (!tabHit) {
                        if (book.contains("one", x, y)) pointAmount = 1;
                        else if (book.contains("ten", x, y) && combat.points[0] >= 10) pointAmount = 10;
                        else if (book.contains("prev", x, y)) page = Math.max(0, page - 1);
                        else if (book.contains("next", x, y)) page++;
                        else {
                            // The bottom menu is tested first; the skill layout is tested only
                            // when the menu returns 0.
                            int control = menuHit(x, y, height);
                            if (control == 0) control = layout.hit(x, y, height, panelWidth);
                            // 30-32 are local bar commands: previous page, next page and the layout editor.
                            if (control >= 30 && control <= 32) controlCommand(control);
                            else if (control != 0) NativeWorld.uiCommand(control);
                        }
                    }
                }
            } else if (action == MotionEvent.ACTION_CANCEL) drag = -1;
            // The overlay follows the finger on every event and is given id 0 when no skill is
            // dragged.
            dragOverlay.update(drag >= 0 ? drag : 0L, x, y, this);
            if (action != MotionEvent.ACTION_MOVE) invalidate();
            return true;
        }
        /**
         * downX and downY hold the press origin for the tap test; dragX and dragY follow the
         * finger.
         */
        float dragX, dragY, downX, downY;
    }
}
