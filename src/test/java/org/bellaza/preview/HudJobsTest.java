/*
 * Drives each HUD job end to end. `enter` builds a WorldFixture over a hero shaped by the setup
 * callback and pulls the live CombatHud, WorldCombat and GameMenus out of it. Each test then sends
 * native UI commands or synthetic touches and waits with `idleUntil` until the server, the session
 * and the HUD agree. The touch helpers turn coordinates in a 1024-wide logical space into a view's
 * pixels, so tests can aim at layout rects directly. Several reads of combat state are made inside
 * `synchronized (combat)` blocks.
 */
package org.bellaza.preview;

import static org.bellaza.preview.WorldFixture.tapPixels;
import static org.bellaza.preview.WorldFixture.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import java.io.IOException;
import java.util.function.Consumer;
import org.bellaza.preview.stubs.GameServer;
import org.bellaza.preview.stubs.ShadowNativeWorld;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The world HUD's jobs, each on WorldActivity over a live session against the game-server
 * stand-in: touches go to the HUD's views, native input to the renderer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h576dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class HudJobsTest {
    /** The first Field Rat of zone 21 (GameWorld's NPC ids). */
    static final int RAT = 10001;
    /**
     * Stays null until a test calls `enter`, which is why `close` checks it before closing.
     */
    WorldFixture world;
    CombatHud hud;
    WorldCombat combat;
    GameMenus menus;

    /**
     * The draft callback is always empty and only the hero setup differs between tests. The HUD
     * objects are fetched from the fixture after it is built, so every test must call this before
     * it touches `hud`, `combat` or `menus`.
     */
    void enter(Consumer<GameServer.Hero> setup) throws IOException {
        world = new WorldFixture(draft -> {}, setup);
        hud = world.field("combatHud");
        combat = world.field("combat");
        menus = world.field("menus");
    }

    /**
     * Runs after each test and releases the fixture's session and activity, but only if `enter`
     * ran.
     */
    @After public void close() { if (world != null) world.close(); }

    @Test public void hudDrawsAndShowsChatAndTheTargetFrame() throws IOException {
        enter(hero -> {});
        Bitmap frame = ShadowNativeWorld.hudFrame(); // the picture uploaded: vitals and bar
        // On the 1024x576 screen this checks for at least one non-transparent pixel in the
        // top-left 300x80 box and in the bottom strip from x 300 to 724 and y 540 to 576.
        // `hudUploads > 0` confirms that a frame was uploaded at all.
        assertTrue(hud.hudUploads > 0 && drawn(frame, 0, 0, 300, 80) && drawn(frame, 300, 540, 724, 576));
        world.idleUntil(() -> hud.chatPanel.window.isShowing());
        NativeWorld.uiCommand(RAT); // the renderer's pick of a mob
        TargetHud target = hud.targetHud;
        // The wait also needs a non-zero width, because `Bitmap.createBitmap` throws for a
        // zero-sized bitmap.
        world.idleUntil(() -> target.window.isShowing() && target.getWidth() > 0);
        assertEquals(RAT, combat.target);
        // The mob's name shows in its colour where TargetHud writes it, not under the frame.
        Bitmap shown = Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the view straight into a bitmap gives its pixels without going through a window
        // surface.
        target.draw(new Canvas(shown));
        // The name rect is in the studio's reference units, and `unit` below turns it into pixels
        // by multiplying by `TARGET_SCALE` and the view's own scale.
        RectF name = target.studio.rect("name");
        float unit = TargetHud.TARGET_SCALE * target.scale;
        int color, near = 0;
        // The expected colour comes from the same `NameplateAtlas.actorColor` lookup the HUD uses,
        // read under the combat lock.
        synchronized (combat) { color = NameplateAtlas.actorColor(combat.state, RAT); }
        for (int y = (int) (name.top * unit); y < name.bottom * unit; y++)
            for (int x = (int) (name.left * unit); x < name.right * unit; x++) {
                int p = shown.getPixel(x, y), d = 0; // its distance from the name's colour
                // Shifts 0, 8 and 16 sum the absolute differences of the three colour bytes and
                // skip alpha. For example, a pixel off by 10 in each channel gives d = 30, which
                // counts.
                for (int shift = 0; shift < 24; shift += 8) d += Math.abs((p >> shift & 255) - (color >> shift & 255));
                // A pixel counts only if it is mostly opaque (alpha above 200) and its colour
                // distance is under 48.
                if (p >>> 24 > 200 && d < 48) near++;
            }
        // More than five matching pixels inside the name rect is taken as the name being drawn
        // there.
        assertTrue(near > 5);
    }

    @Test public void aBarSlotFiresItsSkillWhichSpendsItsMp() throws IOException {
        // Level 10 with 14 MP is enough for one cast of the skill but not a second.
        enter(hero -> { hero.level = 10; hero.mp = 14; });
        int guard = assignGuard();
        // Command 2 opens the skill tree. Its bar slot 0 is found by passing the tree's logical
        // height and `panelWidth` as the right-hand shift.
        CombatHud.Tree tree = (CombatHud.Tree) openDialog(2);
        RectF slot = hud.rect(hud.layout.rect(0, height(tree), hud.panelWidth));
        tap(tree, slot.centerX(), slot.centerY());
        // A tap on bar slot 0 reaches the native side as command 10, the same command that
        // `aDoubleTapCancelsABuff` sends directly.
        assertTrue(ShadowNativeWorld.calls.contains("uiCommand 10"));
        world.idleUntil(() -> active(guard)); // cast, and the server's echo landed
        // 14 MP minus the 10 the skill costs leaves 4, checked on both the server's hero and the
        // client's state.
        world.idleUntil(() -> world.hero().mp == 4 && combat.state.mp == 4); // Guard's 10 of the skills table
        synchronized (combat) {
            CombatCatalog.Skill skill = combat.catalog.resolve(guard);
            double now = WorldCombat.time();
            // With 4 MP left, the next cast is refused and `failureReason` must give the low-mana
            // message.
            assertEquals("Yetersiz mana", combat.failureReason(skill, combat.unavailable(skill, now), now));
        }
    }

    @Test public void theBarTurnsToTheNextPage() throws IOException {
        enter(hero -> {});
        // Command 31 is the page-forward hit region, as
        // `hitRegionsFollowTheControlsAndThePanelShift` shows.
        NativeWorld.uiCommand(31);
        world.idleUntil(() -> combat.barPage == 1);
        SharedPreferences bar = world.activity.getSharedPreferences("skill-bar", 0);
        // The page is stored in the "skill-bar" preferences under "<name>:page". It is polled
        // because the test only needs the write to land eventually.
        world.idleUntil(() -> bar.getInt(world.name + ":page", 0) == 1);
    }

    @Test public void theEditorSavesAMoveAndCancelUndoesOne() throws IOException {
        enter(hero -> {});
        // Command 32 opens the SkillEditor. The test makes two rounds on it: a saved move, then a
        // cancelled one.
        SkillEditor editor = (SkillEditor) openDialog(32);
        float[] start = hud.layout.homes[0].clone();
        // The editor's rects use 0 as the right-hand shift, unlike the tree, which uses
        // `panelWidth`.
        RectF r = hud.rect(hud.layout.rect(0, editor.height(), 0));
        // Drags control 0 by 150 logical units left and 90 up, with a midpoint move in between
        // (see `drag`).
        drag(editor, r.centerX(), r.centerY(), r.centerX() - 150, r.centerY() - 90);
        float[] moved = hud.layout.homes[0].clone();
        assertNotEquals(start[0], moved[0], 1e-4);
        // `controlRect(2)` acts as Save here: once the dialog closes, the moved x must be stored
        // under "<name>:0:x".
        tap(editor, editor.controlRect(2).centerX(), editor.controlRect(2).centerY());
        world.idleUntil(() -> hud.dialog == null);
        SharedPreferences saved = world.activity.getSharedPreferences("skill-layout", 0);
        // The NaN default makes a missing key fail the comparison instead of matching a default of
        // zero.
        assertEquals(moved[0], saved.getFloat(world.name + ":0:x", Float.NaN), 1e-6);

        editor = (SkillEditor) openDialog(32);
        // The snapshot is taken before the second edit so that Cancel can be checked against it.
        float[][] before = hud.layout.copy();
        r = hud.rect(hud.layout.rect(1, editor.height(), 0));
        drag(editor, r.centerX(), r.centerY(), r.centerX() - 200, r.centerY() - 40);
        assertNotEquals(before[1][0], hud.layout.homes[1][0], 1e-4);
        // `controlRect(3)` acts as Cancel. Every one of the `SkillLayout.COUNT` controls must be
        // back at its snapshot position.
        tap(editor, editor.controlRect(3).centerX(), editor.controlRect(3).centerY());
        world.idleUntil(() -> hud.dialog == null);
        for (int i = 0; i < SkillLayout.COUNT; i++)
            assertEquals(before[i][0] + "," + before[i][1], hud.layout.homes[i][0] + "," + hud.layout.homes[i][1]);
    }

    @Test public void theTreeAssignsASkillAndSpendsAPoint() throws IOException {
        // Class 105 at level 10 with 3 in `skills[0]`, which `combat.points[0]` mirrors once the
        // state arrives.
        enter(hero -> { hero.level = 10; hero.classId = 105; hero.skills[0] = 3; });
        CombatHud.Tree tree = (CombatHud.Tree) openDialog(2);
        int first = tree.rows().get(0).id();
        RectF node = tree.node(0), slot = hud.rect(hud.layout.rect(0, height(tree), hud.panelWidth));
        // Dropping the first tree node on bar slot 0 assigns it at once, so `bar[0]` is checked
        // without waiting.
        drag(tree, node.centerX(), node.centerY(), slot.centerX(), slot.centerY());
        assertEquals(first, combat.bar[0]);
        world.idleUntil(() -> combat.points[0] == 3);
        RectF plus = tree.book.rect("plus-0");
        // The plus button of the first column spends one point: the server's `skills[5]` goes from
        // 0 to 1 and the client's `points[0]` from 3 to 2.
        tap(tree, plus.centerX(), plus.centerY());
        world.idleUntil(() -> world.hero().skills[5] == 1); // the server spent it
        world.idleUntil(() -> combat.points[5] == 1 && combat.points[0] == 2);
    }

    @Test public void chatSendsALineAndANoticeAndShowsTheirEcho() throws Exception {
        enter(hero -> {});
        ChatPanel chat = hud.chatPanel;
        world.idleUntil(() -> chat.window.isShowing() && chat.getWidth() > 0);
        // `hit` takes the control's name and a rect covering the bottom 26 reference units minus
        // the rightmost 68. The result is in reference units.
        RectF compose = chat.ui.hit("compose", new RectF(0, chat.referenceHeight() - 26,
                chat.referenceWidth() - 68, chat.referenceHeight()));
        // Reference units become pixels with `scale` on x and `scaleY` on y, because the chat
        // panel scales the two axes separately.
        tapPixels(chat, compose.centerX() * chat.scale, compose.centerY() * chat.scaleY);
        AlertDialog composer = chat.composer;
        assertNotNull(composer);
        // `find` walks the composer's decor view for its first EditText.
        find(composer.getWindow().getDecorView(), EditText.class).setText("Selam Moradon");
        composer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The echo is looked for in the combat log that the chat panel shows.
        world.idleUntil(() -> logged("Selam Moradon"));
        // A notice to all, sent once the 0.35 s between sends have passed, comes back on its channel.
        Thread.sleep(400);
        tapPixels(chat, compose.centerX() * chat.scale, compose.centerY() * chat.scaleY);
        find(chat.composer.getWindow().getDecorView(), EditText.class).setText("/noticeall Herkese");
        chat.composer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The notice comes back with the sender's name in front of the text.
        world.idleUntil(() -> logged(world.name + ": Herkese"));
    }

    @Test public void theTargetsDropListOpensAnItemTooltip() throws IOException {
        enter(hero -> {});
        TargetHud target = hud.targetHud;
        NativeWorld.uiCommand(RAT);
        // The wait needs the drop button to be available at the current combat time, not just the
        // frame showing.
        world.idleUntil(() -> target.window.isShowing() && target.dropAvailable(WorldCombat.time()));
        RectF drop = target.studio.hit("drop");
        float unit = TargetHud.TARGET_SCALE * target.scale;
        // This uses the same reference-to-pixel unit as the name check in
        // `hudDrawsAndShowsChatAndTheTargetFrame`.
        tapPixels(target, drop.centerX() * unit, drop.centerY() * unit);
        world.idleUntil(() -> target.drops != null && target.drops.rows.getChildCount() > 0);
        View item = null;
        // Keeps the last cell whose item is not a group, so the tap below opens an item's tooltip
        // rather than a group's.
        for (int i = 0; i < target.drops.rows.getChildCount(); i++) {
            TargetHud.DropWindow.DropCell cell = (TargetHud.DropWindow.DropCell) target.drops.rows.getChildAt(i);
            if (!cell.item.group()) item = cell;
        }
        assertNotNull(item);
        tapPixels(item, item.getWidth() / 2f, item.getHeight() / 2f);
        world.idleUntil(() -> target.drops.tooltip != null && target.drops.tooltip.isShowing());
    }

    @Test public void aDoubleTapCancelsABuff() throws IOException {
        enter(hero -> hero.level = 10);
        int guard = assignGuard();
        // Slot 0 holds the skill that `assignGuard` put there, so this cast puts its effect on the
        // hero.
        NativeWorld.uiCommand(10); // a tap on the native bar's slot 0
        BuffPanel buffs = hud.buffPanel;
        world.idleUntil(() -> active(guard) && buffs.window.isShowing() && buffs.getWidth() > 0);
        // Both taps land on the centre of the first buff cell with no idling between them, so they
        // arrive as a double tap.
        float half = buffs.cell / 2;
        tapPixels(buffs, half, half);
        tapPixels(buffs, half, half);
        world.idleUntil(() -> !active(guard)); // the server answered the cancel
    }

    @Test public void aRightTopRowOpensItsDetail() throws IOException {
        enter(hero -> {});
        RightTopHud right = hud.rightTopHud;
        world.idleUntil(() -> right.window.isShowing() && !right.rows.isEmpty());
        RectF row = right.control(0);
        // Only ACTION_DOWN is sent, and the detail is checked without idling, so the press alone
        // must open it.
        touch(right, MotionEvent.ACTION_DOWN, row.centerX() * right.scale, row.centerY() * right.scale);
        assertTrue(right.detail != null && right.detail.isShowing());
        // `selected` must hold the key of the row that was pressed.
        assertEquals(right.rows.get(0).key, right.selected);
    }

    @Test public void aLootBundleOpensAndAnItemIsTaken() throws IOException {
        enter(hero -> {});
        WorldSession session = world.session();
        LootHud loot = world.field("lootHud");
        ShadowNativeWorld.walk(805, 805, 0); // beside the rat
        // Waits for the client's state to report the new position before attacking from there.
        world.idleUntil(() -> session.state().x == 805 && session.state().z == 805);
        // Three attacks on the rat go straight over the session, bypassing the HUD.
        for (int hit = 0; hit < 3; hit++) session.sendCombat(CombatWire.attack(RAT, 0, 0));
        world.idleUntil(() -> !loot.cardKeys.isEmpty());
        ShadowNativeWorld.tapLootCard(loot.cardKeys.values().iterator().next());
        // A `serverSlots` value of at least 0 means display slot 0 holds a server item (empty
        // slots hold -1, as `lootItemsFillTheDisplaySlotsInOrder` shows).
        world.idleUntil(() -> loot.window.isShowing() && loot.serverSlots[0] >= 0 && loot.getWidth() > 0);
        long item = loot.shown.items[loot.serverSlots[0]];
        long gold = world.hero().gold;
        int potions = world.hero().count(15);
        // `panelHit` gives reference coordinates. Subtracting the panel's left and top makes them
        // panel-relative before they are scaled to pixels.
        RectF slot = loot.panelHit("slot-0");
        tapPixels(loot, (slot.centerX() - loot.panelBounds.left) * loot.scale,
                (slot.centerY() - loot.panelBounds.top) * loot.scale);
        // What is checked depends on the item in slot 0: id 900000000 must raise gold, and any
        // other id must raise the count of item 15.
        world.idleUntil(() -> item == 900000000L ? world.hero().gold > gold : world.hero().count(15) > potions);
    }

    @Test public void partyEventLetterDailyWhisperAndRacePanelsShowTheirData() throws IOException {
        enter(hero -> {});
        world.idleUntil(() -> hud.eventHud.window.isShowing()); // the sign-up sent on entry
        // The event panel's data must report event 4 after the sign-up sent on entry.
        assertEquals(4, hud.eventHud.data.event);
        // Raw packets are pushed to the hero's connection. The panels below are checked only
        // through what they show afterwards.
        world.server.push(world.name, new KoConnection.Writer().u8(0x6A).u8(2).u8(1).u32(1).u8(0).u8(1)
                .string1("GM").string1("Hediye").u32(389010000L).u16(2).toByteArray());
        world.server.push(world.name, new KoConnection.Writer().u8(0xE9).u8(0xB8).u8(1).u8(1).u16(5).u8(0)
                .u16(3).u16(10).u32(389010000L).u32(1).u32(3600).toByteArray());
        // The race packet is built in parts: three u16 pairs, ten entries of which only the first
        // two are non-zero, then a tail that ends in the name read back below.
        KoConnection.Writer race = new KoConnection.Writer().u8(0xE9).u8(CollectionRaceState.HOOK).u8(0);
        for (int i = 0; i < 3; i++) race.u16(1101).u16(10);
        for (int i = 0; i < 10; i++) race.u32(i < 2 ? 389010000L : 0).u32(i < 2 ? 1 : 0).u8(50);
        world.server.push(world.name, race.u32(600).u16(0).u16(5).u8(0).string("Fare Avi").u8(21).toByteArray());
        world.idleUntil(() -> hud.collectionRaceHud.window.isShowing());
        assertEquals("Fare Avi", hud.collectionRaceHud.data.name);
        VitalShortcuts shortcuts = hud.vitalShortcuts;
        // One letter and one daily quest must be stored in the session before the shortcut buttons
        // are tapped.
        world.idleUntil(() -> shortcuts.window.isShowing() && hud.session.eventMail.letters().size() == 1
                && hud.session.dailyQuests.quests().size() == 1);
        // Taps shortcut 3, then shortcut 1, each positioned relative to the "panel" rect and then
        // scaled to pixels.
        for (int index : new int[] {3, 1}) {
            RectF button = shortcuts.design.hit("shortcut-" + index), panel = shortcuts.design.rect("panel");
            tapPixels(shortcuts, (button.centerX() - panel.left) * shortcuts.scale,
                    (button.centerY() - panel.top) * shortcuts.scale);
        }
        world.idleUntil(() -> hud.letterPanel.window.isShowing() && hud.letterPanel.letters.size() == 1);
        world.idleUntil(() -> menus.dailyPanel.window.isShowing() && menus.dailyPanel.quests.size() == 1);

        String mateName = world.name + "m";
        // A second client, whose account and hero name have "m" appended, enters the same server.
        // The try block closes its session when the test ends.
        try (WorldSession mate = new GameClient(world.server).enter(world.account + "m", mateName)) {
            mate.partyInvite(world.name);
            PartyHud party = hud.partyHud;
            world.idleUntil(() -> party.window.isShowing() && !party.inviter.isEmpty());
            // Party controls are placed relative to `party.bounds`, so the same offset-then-scale
            // conversion applies.
            RectF accept = party.at("accept", -1);
            tapPixels(party, (accept.centerX() - party.bounds.left) * party.scale,
                    (accept.centerY() - party.bounds.top) * party.scale);
            world.idleUntil(() -> party.members.size() == 2);
            mate.uiState.sendPrivate(world.name, "selam dostum", Clock.now());
            // Blocks on the mate's session until its pending whisper name is cleared.
            GameClient.until(mate, s -> mate.uiState.pendingPmName.isEmpty());
            // A revision above 0 means the hero's session has recorded at least one incoming
            // whisper.
            world.idleUntil(() -> hud.session.incomingPmRevision > 0);
            menus.whispers.show(mateName);
            world.idleUntil(() -> menus.whispers.window.isShowing()
                    && String.join(" ", menus.whispers.lines).contains("selam dostum"));
        }
    }

    // ---- helpers ----

    int assignGuard() {
        synchronized (combat) {
            // The skill id is the class id times 1000 plus 5. For example, class 105 gives 105005.
            int guard = combat.state.classId * 1000 + 5;
            combat.assign(0, guard);
            assertEquals(guard, combat.bar[0]);
            return guard;
        }
    }

    /**
     * Scans the active effects under the combat lock and reports whether any has this skill id.
     */
    boolean active(int skill) {
        synchronized (combat) {
            for (ActiveEffects.Effect effect : combat.effects.active.values())
                if (effect.spec.id == skill) return true;
        }
        return false;
    }

    /**
     * Right and bottom are exclusive. Any pixel with non-zero alpha counts as drawn.
     */
    static boolean drawn(Bitmap frame, int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; y++) for (int x = left; x < right; x++)
            if (frame.getPixel(x, y) >>> 24 != 0) return true;
        return false;
    }

    /**
     * Searches the lines that `combat.log.view(0)` returns for one containing the text.
     */
    boolean logged(String text) {
        for (GameLog.Line line : combat.log.view(0)) if (line.text.contains(text)) return true;
        return false;
    }

    /** Sends the native UI command that opens a HUD dialog and returns its drawn content view. */
    View openDialog(int command) {
        NativeWorld.uiCommand(command);
        // The wait also needs a laid-out content view, so that positions read from it are in real
        // pixels.
        world.idleUntil(() -> hud.dialog != null && content(hud.dialog).getWidth() > 0);
        View view = content(hud.dialog);
        // The content is drawn once into an off-screen bitmap so its draw code runs before the
        // test reads its rects. The bitmap itself is not kept.
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        return view;
    }

    static View content(Dialog dialog) {
        // Returns the first child of the dialog's `android.R.id.content`, which is the view the
        // dialog shows.
        return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The HUD's logical height for a full-screen view, 1024 units wide. */
    static float height(View view) {
        // The logical height is never below 576. A 1024x768 view gives 768, and a 2048x1152 view
        // gives 1152 x 1024 / 2048 = 576.
        return Math.max(576, view.getHeight() * 1024f / view.getWidth());
    }

    /** Taps or drags in a full-screen view's 1024-wide logical space. */
    static void tap(View view, float x, float y) { drag(view, x, y, x, y); }

    static void drag(View view, float x0, float y0, float x1, float y1) {
        // x scales by width over 1024 and y by height over the logical height. A 2048x1152 view
        // gives sx = sy = 2.
        float sx = view.getWidth() / 1024f, sy = view.getHeight() / height(view);
        // A tap sends DOWN and UP at one point. A drag adds MOVE events at the midpoint and at the
        // end, so the view sees movement before the release.
        touch(view, MotionEvent.ACTION_DOWN, x0 * sx, y0 * sy);
        if (x0 != x1 || y0 != y1) {
            touch(view, MotionEvent.ACTION_MOVE, (x0 + x1) / 2 * sx, (y0 + y1) / 2 * sy);
            touch(view, MotionEvent.ACTION_MOVE, x1 * sx, y1 * sy);
        }
        touch(view, MotionEvent.ACTION_UP, x1 * sx, y1 * sy);
    }


    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first and preorder: returns the first view of the type, checking the root itself
        // first, or null if none is found.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
