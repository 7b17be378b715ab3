/*
 * Checks the rules under the HUD without a server. `offlineHud` builds a CombatHud over a
 * WorldCombat whose packet sink and movement port do nothing, and each test then works on
 * SkillLayout, SkillEditor, LootHud or ChatPanel directly. Layout calls take the logical height,
 * which here is 576, and a right-hand panel shift as their last argument.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The rules under the HUD jobs: skill layout, the editor's cancel, loot slots, chat wrapping. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h576dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class HudRulesTest {
    Activity activity;
    CombatHud hud;

    @Before public void hud() throws Exception {
        // A plain Activity is enough because the HUD is built here rather than by WorldActivity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        hud = offlineHud(activity, new WorldSession.Snapshot());
    }

    /** A HUD over a WorldCombat that sends nothing, for a level-10 warrior in s. */
    static CombatHud offlineHud(Activity activity, WorldSession.Snapshot s) throws java.io.IOException {
        s.name = "Rules"; s.nation = 1; s.level = 10; s.classId = 101; s.hp = s.maxHp = 100;
        // The catalog reads its files through `PatchAssets`. The null second argument and the
        // no-op port and packet lambdas keep the combat offline.
        WorldCombat combat = new WorldCombat(new CombatCatalog(path -> PatchAssets.open(activity, path)),
                null, packet -> {}, new WorldCombat.Port() {
                    @Override public void chase(int actor, float range, int mode, float speed) {}
                    @Override public void animate(int actor, int[] sequences) {}
                }, s);
        // A log is set because the chat tests add lines to it and the chat panel wraps them.
        combat.log = new GameLog();
        return new CombatHud(activity, combat, (control, amount, verify) -> {}, () -> {});
    }

    @After public void close() { hud.close(); }

    @Test public void reflowMovesLaterControlsOffTheAnchorOnly() {
        SkillLayout layout = new SkillLayout();
        float[] anchor = layout.rect(0, 576, 0);
        // Moves control 1's centre onto control 0's centre so that the two overlap.
        layout.move(1, anchor[0] + anchor[2] / 2, anchor[1] + anchor[3] / 2, 576);
        assertTrue(SkillLayout.intersects(layout.rect(0, 576, 0), layout.rect(1, 576, 0)));
        // `reflow(0, 576)` must report a change, leave anchor 0 exactly where it was, and leave no
        // two enabled controls overlapping.
        assertTrue(layout.reflow(0, 576));
        assertArrayEquals(anchor, layout.rect(0, 576, 0), 0);
        for (int a = 0; a < SkillLayout.COUNT; a++) for (int b = a + 1; b < SkillLayout.COUNT; b++)
            if (layout.enabled(a) && layout.enabled(b))
                assertFalse(a + "/" + b, SkillLayout.intersects(layout.rect(a, 576, 0), layout.rect(b, 576, 0)));
        // A slot switched on by add is placed clear of the others; removing stops at one slot.
        int added = layout.add(576);
        // `add` returns the control it switched on, here control 13.
        assertEquals(13, added);
        for (int other = 0; other < SkillLayout.COUNT; other++)
            if (other != added && layout.enabled(other))
                assertFalse(SkillLayout.intersects(layout.rect(added, 576, 0), layout.rect(other, 576, 0)));
        // With only bit 0 set, `remove(0)` must refuse to remove the last slot and return false.
        layout.enabledSlots = 1;
        assertFalse(layout.remove(0));
    }

    @Test public void hitRegionsFollowTheControlsAndThePanelShift() {
        SkillLayout layout = new SkillLayout();
        // Bar controls answer with command 10 plus their index (0 gives 10, 7 gives 17), while
        // control 8 answers 1.
        assertEquals(10, hitAt(layout, 0, 0));
        assertEquals(17, hitAt(layout, 7, 0));
        assertEquals(1, hitAt(layout, 8, 0));
        float[] pages = layout.homeRect(11, 576, 0);
        // Control 11 holds three page buttons: its bottom-left gives 30, its bottom-right 31 and
        // its top centre 32.
        assertEquals(30, layout.hit(pages[0] + 2, pages[1] + pages[3] - 2, 576, 0));
        assertEquals(31, layout.hit(pages[0] + pages[2] - 2, pages[1] + pages[3] - 2, 576, 0));
        assertEquals(32, layout.hit(pages[0] + pages[2] / 2, pages[1] + 2, 576, 0));
        // Slot 8 (control 13) is off by default: nothing answers where it would sit.
        float[] relic = layout.base(13, 576);
        assertEquals(0, layout.hit(relic[0] + relic[2] / 2, relic[1] + relic[3] / 2, 576, 0));
        // A 360-unit panel moves the right-hand controls left by as much.
        float[] slot = layout.homeRect(0, 576, 0);
        assertEquals(10, layout.hit(slot[0] + slot[2] / 2 - 360, slot[1] + slot[3] / 2, 576, 360));
        // The layout must report 115 hit regions in total at height 576 with no shift.
        assertEquals(115, layout.regions(576, 0).length);
    }

    static int hitAt(SkillLayout layout, int control, float reduce) {
        // Hits the centre of a control's home rect with the same shift used to compute it.
        float[] r = layout.homeRect(control, 576, reduce);
        return layout.hit(r[0] + r[2] / 2, r[1] + r[3] / 2, 576, reduce);
    }

    @Test public void editorCancelPutsLayoutSlotsAndAutoBack() {
        float[][] before = hud.layout.copy();
        int slots = hud.layout.enabledSlots;
        // The editor is created before the edits. Dismissing it without saving restores homes,
        // `enabledSlots` and `supportAutoConfig` to their values at that point.
        SkillEditor editor = new SkillEditor(hud);
        hud.layout.move(0, 300, 300, 576);
        hud.layout.scale(1, 2f, 576);
        hud.layout.enabledSlots |= 1 << 8;
        hud.combat.supportAutoConfig[0][3] = 1;
        editor.dismissed();
        for (int i = 0; i < SkillLayout.COUNT; i++) assertArrayEquals(before[i], hud.layout.homes[i], 0);
        assertEquals(slots, hud.layout.enabledSlots);
        assertEquals(0, hud.combat.supportAutoConfig[0][3]);
        // After Save the edits stay.
        SkillEditor saved = new SkillEditor(hud);
        hud.layout.move(0, 300, 300, 576);
        float[] moved = hud.layout.homes[0].clone();
        // With `saved` set, dismissing keeps the edited position.
        saved.saved = true;
        saved.dismissed();
        assertArrayEquals(moved, hud.layout.homes[0], 0);
    }

    @Test public void lootItemsFillTheDisplaySlotsInOrder() {
        LootHud loot = new LootHud(activity, hud, new SessionUiState(packet -> {}), null);
        try {
            loot.shown = new AutoLoot.Bundle(1, 0);
            // Zero ids are skipped: server index 0 goes to display slot 0, index 2 to slot 1 and
            // index 3 to slot 4, and the other slots stay -1.
            loot.shown.items = new long[] {5, 0, 7, 9};
            loot.mapSlots();
            int[] expected = new int[12];
            Arrays.fill(expected, -1);
            expected[0] = 0; expected[1] = 2; expected[4] = 3;
            assertArrayEquals(expected, loot.serverSlots);
            assertFalse(loot.expanded);
            // In the collapsed panel, `slot-5` is visible and `slot-2` is not.
            assertTrue(loot.panelVisible("slot-5") && !loot.panelVisible("slot-2"));
            loot.shown.items = new long[] {1, 2, 3, 4, 5, 6, 7};
            loot.mapSlots();
            // Seven items expand the panel, and display slot 2 then holds server index 6.
            assertEquals(6, loot.serverSlots[2]);
            assertTrue(loot.expanded);
        } finally {
            loot.dispose();
        }
    }

    @Test public void chatWrapsToTheWidthAndKeepsTheScrolledPage() {
        ChatPanel chat = hud.chatPanel;
        StringBuilder text = new StringBuilder();
        // Forty words on one log line force it to wrap into several lines.
        for (int i = 0; i < 40; i++) text.append("satir").append(i).append(' ');
        hud.combat.log.add(1, text.toString());
        chat.wrap();
        assertTrue(chat.wrapped.size() > 1);
        StringBuilder joined = new StringBuilder();
        // `font()` sets up the paint before `measureText` is called on it.
        chat.font();
        for (GameLog.Line line : chat.wrapped) {
            // Each wrapped line must fit within the reference width minus 30.
            assertTrue(chat.paint.measureText(line.text) <= chat.referenceWidth() - 30);
            joined.append(line.text);
        }
        // Joining the pieces must give back the last log line's text unchanged.
        assertEquals(hud.combat.log.view(0).get(hud.combat.log.view(0).size() - 1).text, joined.toString());
        for (int i = 0; i < 30; i++) hud.combat.log.add(1, "kisa " + i);
        chat.wrap();
        // `maxScroll` is the number of wrapped lines minus the visible ones.
        assertEquals(chat.wrapped.size() - chat.visibleLines(), chat.maxScroll());
        chat.scroll = 5;
        for (int i = 0; i < 3; i++) hud.combat.log.add(1, "yeni " + i);
        chat.wrap();
        // With scroll at 5, three new lines move it to 8, so the page the reader is on stays put.
        assertEquals(8, chat.scroll);
        chat.scroll = 10_000;
        // A revision of -1 makes `wrap` run again, and an out-of-range scroll is clamped to
        // `maxScroll`.
        chat.revision = -1;
        chat.wrap();
        assertEquals(chat.maxScroll(), chat.scroll);
    }
}
