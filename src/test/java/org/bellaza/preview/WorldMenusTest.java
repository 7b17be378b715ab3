/*
 * Drives the game menus of a running WorldActivity against GameServer and then checks their rules
 * on menus built without any session. The world tests open a page with a NativeWorld.uiCommand
 * kind and press it with the tap and drag helpers in page units. They then wait twice: first for
 * the hero's record on the server (world.hero()) and then for the combat snapshot that the menus
 * read. The Bench tests build GameMenus over an offline HUD with a recording Actions, so a gesture
 * can be checked against the exact calls it makes, with no network.
 */
package org.bellaza.preview;

import static org.bellaza.preview.WorldJobsTest.drag;
import static org.bellaza.preview.WorldJobsTest.drawn;
import static org.bellaza.preview.WorldJobsTest.find;
import static org.bellaza.preview.WorldJobsTest.sheet;
import static org.bellaza.preview.WorldJobsTest.tap;
import static org.bellaza.preview.WorldFixture.tapPixels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.bellaza.preview.stubs.GameServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The menus' jobs on WorldActivity over the game-server stand-in (inventory, character page and
 * its tabs, cash shop, whispers, settings), then the rules under them on menus of their own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h576dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class WorldMenusTest {
    /**
     * Item ids of the two potions; bag slots, bar entries and recorded removals are all matched
     * against these.
     */
    static final long HP_POTION = 389010000L, MP_POTION = 389020000L;
    WorldFixture world;
    WorldCombat combat;
    GameMenus menus;

    /**
     * Starts a world whose hero record setup adjusts before entry, then takes combat and menus out
     * of the fixture under those field names; every world test calls this first.
     */
    void enter(Consumer<GameServer.Hero> setup) throws IOException {
        world = new WorldFixture(d -> {}, setup);
        combat = world.field("combat");
        menus = world.field("menus");
    }

    /**
     * world stays null in Bench tests and in a test that failed before enter, hence the check.
     */
    @After public void close() { if (world != null) world.close(); }

    /** The snapshot the menus draw and act on (combat's, taken at each combat step). */
    WorldSession.Snapshot latest() { synchronized (combat) { return combat.state; } }

    /**
     * The page shows asynchronously, so this waits until menus holds a page of exactly this kind
     * with a nonzero width before handing it back through drawn.
     */
    GameMenus.Page page(int kind) {
        NativeWorld.uiCommand(kind);
        world.idleUntil(() -> menus.page != null && menus.page.kind == kind && menus.page.getWidth() > 0);
        return drawn(menus.page);
    }

    @Test public void theInventoryMovesAnItemPutsOneOnTheBarAndDeletesOneAfterAsking() throws IOException {
        enter(h -> {});
        GameMenus.Page bag = page(3);
        InventoryPanel inventory = bag.inventoryPanel;
        RectF from = inventory.bagSlot(16), to = inventory.bagSlot(20);
        drag(bag, from.centerX(), from.centerY(), to.centerX(), to.centerY());
        // The server record changes first, and the snapshot that the menus draw from changes
        // later, so both are awaited before the bar step reads slot 15.
        world.idleUntil(() -> world.hero().item(20) == MP_POTION && world.hero().item(16) == 0);
        world.idleUntil(() -> latest().items[20] != null && latest().items[20].id == MP_POTION);

        // An HP potion dropped on the skill bar's first slot (HUD units, 1024 wide).
        CombatHud hud = menus.hud;
        // slot is x, y, width, height in HUD units, which is why the centre adds half of slot[2]
        // and slot[3]; x is scaled by decor width over 1024, so a 2048-pixel-wide decor doubles
        // it.
        float[] slot = hud.layout.rect(0, hud.drawHeight, hud.panelWidth);
        android.view.View decor = world.activity.getWindow().getDecorView();
        float rawX = (slot[0] + slot[2] / 2) * decor.getWidth() / 1024f;
        float rawY = (slot[1] + slot[3] / 2) * decor.getHeight() / hud.drawHeight;
        RectF potions = drawn(bag).inventoryPanel.bagSlot(15);
        dropOutside(bag, potions, rawX, rawY);
        // The bar stores an item as its negated id, so slot 0 reads -389010000 for the HP potion.
        assertEquals(-(int) HP_POTION, combat.bar[0]);
        assertEquals("Eşya skill barına eklendi", menus.session.notice);

        RectF moved = drawn(bag).inventoryPanel.bagSlot(20), trash = new RectF(inventory.trash);
        drag(bag, moved.centerX(), moved.centerY(), trash.centerX(), trash.centerY());
        AlertDialog asked = inventory.trashDialog;
        assertTrue(asked != null && asked.isShowing());
        assertEquals(MP_POTION, world.hero().item(20)); // nothing deleted before the answer
        asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        world.idleUntil(() -> world.hero().item(20) == 0);
        world.idleUntil(() -> latest().items[20] == null || latest().items[20].id == 0);
    }

    /** A drag from a slot released off every slot of the page, at a given screen point. */
    static void dropOutside(GameMenus.Page page, RectF from, float rawX, float rawY) {
        // sx and sy turn page units into view pixels; the move to y 20 carries the drag onto the
        // page's title, away from every slot, before the release.
        float sx = page.getWidth() / page.width, sy = page.getHeight() / page.height;
        WorldFixture.touch(page, MotionEvent.ACTION_DOWN, from.centerX() * sx, from.centerY() * sy);
        WorldFixture.touch(page, MotionEvent.ACTION_MOVE, from.centerX() * sx, 20 * sy);
        long now = SystemClock.uptimeMillis();
        // obtain puts both the local and the raw position at the bar point, and only the local one
        // is then moved back.
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, rawX, rawY, 0);
        up.offsetLocation(from.centerX() * sx - rawX, 20 * sy - rawY); // at the page's title, raw on the bar
        page.dispatchTouchEvent(up);
        up.recycle();
    }

    @Test public void theCharacterPageShowsStatsSpendsAPointAndAsksBeforeTheReset() throws IOException {
        enter(h -> {});
        // A tap on the bottom bar's Karakter button, where the bar draws it (scaled about 512, height).
        CombatHud hud = menus.hud;
        float scale = hud.bottomScale(), height = hud.drawHeight;
        RectF button = hud.bottomLayout.bounds("character", 1024, height);
        // menuHit takes the bar point scaled about (512, height): with scale 0.5, a button centre
        // x of 612 becomes (612 - 512) * 0.5 + 512 = 562.
        int control = hud.menuHit((button.centerX() - 512) * scale + 512, (button.centerY() - height) * scale + height, height);
        assertEquals(21, control);
        GameMenus.Page character = page(control); // the renderer hands the tapped control back
        assertEquals(0, menus.characterPanel.tab);
        assertEquals(world.hero().stats[0], latest().stats[0]);
        // A fresh hero has five free points, so +10 cannot apply while +1 can.
        assertEquals(5, latest().points);
        CharInfoPage info = menus.characterPanel.charInfo;
        tap(character, info.amount(character, true)); // +10 needs ten free points
        assertFalse(menus.statPanel.open);
        // The +1 amount opens the stat panel, where a plus spends the point.
        tap(character, info.amount(character, false));
        assertTrue(menus.statPanel.open);
        tap(drawn(character), menus.statPanel.plus(character, 0));
        // Stat 0 starts at 75, so one point gives 76 and leaves 4 free; the reset below restores
        // 75 and 5.
        world.idleUntil(() -> world.hero().stats[0] == 76 && world.hero().points == 4);
        world.idleUntil(() -> latest().stats[0] == 76 && latest().points == 4);
        menus.statPanel.close();
        tap(drawn(character), info.reset(character));
        AlertDialog asked = menus.hud.resetConfirmation;
        assertTrue(asked != null && asked.isShowing());
        // The dialog is showing but not yet answered, so the spent point is still in place.
        assertEquals(76, world.hero().stats[0]);
        asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        world.idleUntil(() -> world.hero().stats[0] == 75 && world.hero().points == 5);
        world.idleUntil(() -> latest().stats[0] == 75 && latest().points == 5);
    }

    @Test public void clanFriendsQuestsAndAchievementsShowAndSendTheirRequests() throws IOException {
        // Level and gold are set on the server record before entry.
        enter(h -> { h.level = 30; h.gold = 600_000; });
        String friend = world.name + "f";
        // A second account gets a character named friend, giving the Ekle step a name that exists
        // on the server.
        new GameClient(world.server).character(world.account + "f", friend);
        CharacterPanel panel = menus.characterPanel;
        CharacterState character = world.session().uiState.character;
        GameMenus.Page page = page(21);

        tab(page, 1);
        press(page, 4); // Clan kur
        answer(panel, "Bellaza");
        world.idleUntil(() -> world.hero().clan != 0 && "Bellaza".equals(latest().clan));
        press(page, 0); // Yenile
        world.idleUntil(() -> rows(panel).toString().contains(world.name));

        tab(page, 2);
        world.idleUntil(() -> character.friendsLoaded);
        press(page, 1); // Ekle
        answer(panel, friend);
        world.idleUntil(() -> world.hero().friends.contains(friend) && rows(panel).toString().contains(friend));

        // This packet reaches the hero's session, and the tab-3 list below is waited on until it
        // shows its two rows.
        world.server.push(world.name, new KoConnection.Writer().u8(0x64).u8(1).u16(2)
                .u16(101).u8(1).u16(102).u8(2).toByteArray());
        tab(page, 3);
        world.idleUntil(() -> rows(panel).size() == 2);
        // Taps the first list row: 27 units tall from LIST_TOP, inset 12 units on each side.
        tap(drawn(page), new RectF(12, CharacterPanel.LIST_TOP, page.width - 12, CharacterPanel.LIST_TOP + 27));
        press(page, 0); // İzle
        assertTrue(character.tracked.contains(101));

        tab(page, 4);
        AchievementState achievements = world.session().uiState.achievements;
        // Waits until every achievement row has its progress and the scan has ended, so the count
        // compared is final.
        world.idleUntil(() -> achievements.loaded && !achievements.scanning
                && achievements.progress.size() == achievements.rows.size());
        assertEquals(achievements.rows.size(), rows(panel).size());
    }

    void tab(GameMenus.Page page, int index) { tap(drawn(page), menus.characterPanel.tabRect(page, index)); }

    /**
     * Buttons sit four to a row: index 4 is row 1, column 0.
     */
    void press(GameMenus.Page page, int index) {
        tap(drawn(page), menus.characterPanel.button(page, index / 4, index % 4));
    }

    void answer(CharacterPanel panel, String text) {
        // The dialog asked last is the one the press just opened, and its first EditText takes the
        // answer.
        AlertDialog asked = panel.dialogs.get(panel.dialogs.size() - 1);
        find(asked, EditText.class, 0).setText(text);
        asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    List<String> rows(CharacterPanel panel) {
        // Read under the combat lock because combat.state is replaced at each combat step.
        synchronized (combat) { return panel.rows(combat.state); }
    }

    @Test public void theCashShopOpensAndRefusesAPurchaseForWantOfBalance() throws IOException {
        enter(h -> {});
        GameMenus.Page rail = page(23);
        tap(rail, rail.commandControls.get(2)); // Power Up Store
        PowerStore store = world.session().uiState.store;
        PowerStorePanel panel = menus.storePanel;
        // Taps before the store has loaded and the sheet is laid out would miss their targets.
        world.idleUntil(() -> store.loaded && store.balanceKnown && store.categoriesKnown
                && panel.window != null && sheet(panel.window).getWidth() > 0);
        PanelSheet sheet = sheet(panel.window);
        tap(sheet, "tab-" + store.tabs().get(0).id);
        // The first product of the first tab's category, with an empty filter.
        PowerStore.Product product = store.list(panel.category, "", combat.catalog.items).get(0);
        tap(sheet, "product-" + product.id);
        tap(sheet, "buy");
        world.idleUntil(() -> "Yetersiz KC".equals(store.notice));
        // A new account has no KC, so the buy is refused and nothing is left pending.
        assertEquals(0, store.pending);
        assertEquals(0, store.kc);
    }

    @Test public void theWhisperPanelSendsAPrivateMessage() throws IOException {
        enter(h -> {});
        // A second character enters on its own session and is closed by the try block.
        try (WorldSession mate = new GameClient(world.server).enter(world.account + "w", world.name + "w")) {
            WhisperPanel whispers = menus.whispers;
            NativeWorld.uiCommand(20);
            world.idleUntil(() -> whispers.window.isShowing() && whispers.getWidth() > 0);
            RectF compose = whispers.design.hit("compose");
            // Converts design units to view pixels by subtracting the panel's bounds origin and
            // then scaling.
            tapPixels(whispers, (compose.centerX() - whispers.bounds.left) * whispers.scale,
                    (compose.centerY() - whispers.bounds.top) * whispers.scale);
            AlertDialog composer = whispers.composer;
            find(composer, EditText.class, 0).setText(mate.state().name);
            find(composer, EditText.class, 1).setText("Pazarda misin?");
            composer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Succeeds only once the message shows in the mate's thread keyed by the sender's
            // name.
            GameClient.until(mate, s -> mate.uiState.thread(mate.uiState.pmKey(world.name)).contains("Pazarda misin?"));
        }
    }

    @Test public void settingsOpenFromTheCommandRail() throws IOException {
        enter(h -> {});
        GameMenus.Page rail = page(23);
        tap(rail, rail.commandControls.get(0)); // Ayarlar
        world.idleUntil(() -> menus.page != null && menus.page.kind == 26 && menus.page.getWidth() > 0);
        GameMenus.Page options = drawn(menus.page);
        // Tabs are stacked every 38 units from 59, so tab 9 spans 401 to 437.
        float step = 38, top = 59 + 9 * step;
        tap(options, options.hit("tab-9", new RectF(10, top, 135, top + 36))); // Ses
        drawn(options);
        assertEquals(9, menus.optionTab);
        // The chosen tab index picks its pane through OPTION_CONTENT.
        assertEquals(GameMenus.OPTION_CONTENT[9], options.settingsPane.tab);
    }

    // ---- rules, on menus without a session ----

    /** Menus over a bag of two potion stacks, whose choices are recorded. */
    static final class Bench implements GameMenus.Actions {
        /**
         * Each recorded call goes in as one string, in call order.
         */
        final List<String> done = new ArrayList<>();
        final GameMenus menus;
        /**
         * The snapshot the menus read; tests change it to alter the bag under a drag.
         */
        final WorldSession.Snapshot s = new WorldSession.Snapshot();

        Bench() throws IOException {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Slot 15 holds ten HP potions and slot 16 holds ten MP potions.
            for (int slot : new int[] {15, 16}) {
                WorldSession.Item item = new WorldSession.Item();
                item.id = slot == 15 ? HP_POTION : MP_POTION;
                item.count = 10;
                s.items[slot] = item;
            }
            CombatHud hud = HudRulesTest.offlineHud(activity, s);
            // Packets sent through the UI state are dropped, and Bench itself receives the menus'
            // actions.
            menus = new GameMenus(activity, hud.combat, hud, new SessionUiState(packet -> {}), this);
        }

        @Override public void move(int from, int to) { done.add("move " + from + " " + to); }
        @Override public void remove(int slot, long id, int count, int revision) { done.add("remove " + slot + " " + id + " " + count); }
        /**
         * Only move and remove are recorded; the other actions do nothing.
         */
        @Override public void use(long item) {}
        @Override public void leave(boolean application) {}
        @Override public void stat(int index) {}
        @Override public void town() {}
        @Override public void stop() {}
        @Override public void options() {}

        GameMenus.Page open(int kind) {
            menus.show(kind);
            // The page's dialog shows only after the main looper runs.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            return drawn(menus.page);
        }
    }

    @Test public void inventoryDropsMoveOnASlotAskOnTheTrashAndRefuseAChangedBag() throws IOException {
        Bench bench = new Bench();
        GameMenus.Page bag = bench.open(3);
        InventoryPanel inventory = bag.inventoryPanel;
        RectF hp = inventory.bagSlot(15), free = inventory.bagSlot(30);
        drag(bag, hp.centerX(), hp.centerY(), free.centerX(), free.centerY());
        // A drop on the free slot 30 makes exactly one move.
        assertEquals(List.of("move 15 30"), bench.done);

        RectF trash = new RectF(inventory.trash);
        drag(bag, hp.centerX(), hp.centerY(), trash.centerX(), trash.centerY());
        // Nothing is recorded until the dialog is confirmed; the removal then names slot 15, the
        // HP id and the whole stack of 10.
        assertEquals(1, bench.done.size()); // asked first
        inventory.trashDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("remove 15 " + HP_POTION + " 10", bench.done.get(1));

        // The bag changed during the drag: nothing moves.
        float sx = bag.getWidth() / bag.width, sy = bag.getHeight() / bag.height;
        WorldFixture.touch(bag, MotionEvent.ACTION_DOWN, hp.centerX() * sx, hp.centerY() * sy);
        WorldFixture.touch(bag, MotionEvent.ACTION_MOVE, free.centerX() * sx, free.centerY() * sy);
        // Raising the revision between the move and the release makes the drop refused, so done
        // stays at 2.
        bench.s.inventoryRevision++;
        WorldFixture.touch(bag, MotionEvent.ACTION_UP, free.centerX() * sx, free.centerY() * sy);
        assertEquals(2, bench.done.size());
        assertEquals("Eşya değişti; tekrar sürükle", bench.menus.session.notice);

        // A tap only selects and sends no action.
        tap(bag, inventory.bagSlot(16)); // a tap selects
        assertEquals(16, inventory.selected);
        assertEquals(2, bench.done.size());
    }

    @Test public void theMenusShowOnePageAtATime() throws IOException {
        Bench bench = new Bench();
        GameMenus menus = bench.menus;
        bench.open(21);
        android.app.Dialog character = menus.dialog;
        bench.open(3);
        // Opening a second page hides the first page's dialog.
        assertFalse(character.isShowing());
        assertEquals(3, menus.page.kind);
        assertTrue(menus.dialog.isShowing());
        menus.show(3); // the page already open closes
        assertNull(menus.page);
        assertNull(menus.dialog);
        bench.open(22);
        menus.close();
        assertNull(menus.page);
    }
}
