/*
 * Tests skill rules through WorldCombat built over the preloaded CombatCatalog and a hand-filled
 * Snapshot that the tests change between calls. The Port records each animation sequence and
 * reports the animating flag, and sent packets are collected in a list. Tests cover weapon and
 * arrow checks, blocked states, animation clips, skill allocation, SkillAudio's cue choices and
 * the built-in control layout.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Skill rules (SkillWeapon, SkillAnimation, PlayerClass, AudioCues, ControlLayout) through their callers. */
@RunWith(RobolectricTestRunner.class)
public class SkillRulesTest {
  private static final long DAGGER = 110110001L, SWORD = 120110001L, BOW = 170110001L,
      MACE = 190110001L, SHIELD = 160110001L, ARROW = 391010000L;
  private final List<byte[]> sent = new ArrayList<>();
  private final List<int[]> clips = new ArrayList<>();
  /**
   * Shared with combat, which reads it on each call, so changing its fields changes the next
   * result.
   */
  private final WorldSession.Snapshot s = new WorldSession.Snapshot();
  private boolean animating;
  private CombatCatalog catalog;
  private WorldCombat combat;

  @Before
  public void setUp() throws IOException {
    catalog = GameDataPreload.catalog(RuntimeEnvironment.getApplication());
    // Class 107 at level 10 with 500 HP and MP, nation 1; skill points go into entries 0, 5 and 6.
    s.classId = 107; s.level = 10; s.hp = s.maxHp = 500; s.mp = s.maxMp = 500; s.nation = 1;
    s.skills[0] = 3; s.skills[5] = 1; s.skills[6] = 1;
    // Ninety empty items, so hold can write any slot the tests use.
    for (int i = 0; i < 90; i++) s.items[i] = new WorldSession.Item();
    // The null argument is passed as it stands; sent::add collects every packet.
    combat = new WorldCombat(catalog, null, sent::add, new WorldCombat.Port() {
      @Override public void chase(int actor, float range, int mode, float speed) {}
      @Override public void animate(int actor, int[] sequences) { clips.add(sequences); }
      @Override public boolean skillAnimationActive() { return animating; }
    }, s);
  }

  private CombatCatalog.Skill skill(int id) { return catalog.skills.get(id); }

  /**
   * Puts an item id and count into one bag slot; the tests use slots 6, 8 and 20.
   */
  private void hold(int slot, long id, int count) { s.items[slot].id = id; s.items[slot].count = count; }

  @Test
  public void rogueSkillsNeedTheirWeaponAndArrows() throws IOException {
    // With no weapon, use fails locally with a status message, and nothing is sent.
    combat.use(107605, 1);
    assertTrue(combat.status, combat.status.startsWith("skill failed(Silah takılı değil) · Backstab"));
    hold(6, DAGGER, 1);
    combat.use(107505, 2);
    assertTrue(combat.status, combat.status.startsWith("skill failed(Bu skill için yay takılı olmalı) · Triple Shot"));
    assertTrue(sent.isEmpty());
    // A dagger in slot 6 satisfies 107605; a bow there fails it, and a dagger in slot 8 satisfies
    // it again.
    assertEquals("", combat.weaponUnavailable(skill(107605)));
    hold(6, BOW, 1);
    assertEquals("Bu skill için hançer takılı olmalı", combat.weaponUnavailable(skill(107605)));
    hold(8, DAGGER, 1);
    assertEquals("", combat.weaponUnavailable(skill(107605)));
    hold(20, ARROW, 2);
    // Two arrows in slot 20 fail 107505 when 3 are needed; three pass, and 107003 needs none.
    assertEquals("Yeterli ok yok (3 gerekli)", combat.unavailable(skill(107505), 3));
    s.items[20].count = 3;
    assertEquals("", combat.unavailable(skill(107505), 3));
    assertEquals("", combat.unavailable(skill(107003), 3));
    hold(6, DAGGER, 1);
    hold(8, BOW, 1);
    // A bow in slot 8 with a dagger in slot 6 also satisfies 107505.
    assertEquals("", combat.unavailable(skill(107505), 3));
  }

  @Test
  public void supportAnimationAndClassRules() {
    s.classId = 105;
    // With 105505 pending, class 105 may use 105005, while class 111 gets "BEKLE" for 111010.
    combat.pending = skill(105505);
    assertEquals("", combat.unavailable(skill(105005), 1));
    s.classId = 111;
    assertEquals("BEKLE", combat.unavailable(skill(111010), 1));
    combat.pending = null;

    // While animating, 105001 is blocked but 105005 and 490010 are not.
    animating = true;
    assertTrue(combat.animationBlocked(skill(105001)));
    assertFalse(combat.animationBlocked(skill(105005)));
    assertFalse(combat.animationBlocked(skill(490010)));

    combat.animateSkill(-1, skill(107003), 11, 0);
    combat.animateSkill(-1, skill(107003), 0, 70);
    combat.animateSkill(-1, skill(105001), 21, 60);
    combat.animateSkill(-1, skill(105005), 21, 0);
    // Four animateSkill calls record only three clips: 0x27, 144 and 0x21; 105005 records none.
    assertEquals(3, clips.size());
    assertArrayEquals(new int[] {0x27, -1, -1}, clips.get(0));
    assertArrayEquals(new int[] {144, -1, -1}, clips.get(1));
    assertArrayEquals(new int[] {0x21, -1, -1}, clips.get(2));
    hold(6, DAGGER, 1);
    // With a dagger held, 107003's ranged clip given 144 is 0x27.
    assertEquals(0x27, combat.actorRangedClip(-1, skill(107003), 144));
    assertEquals(0x20, SkillAnimation.battleIdle(21, 0, 0));
    assertEquals(0x26, SkillAnimation.battleIdle(0, 11, 0));
    // A non-zero third argument is returned as it is; otherwise 21 first gives 0x20 and 11 second
    // gives 0x26.
    assertEquals(55, SkillAnimation.battleIdle(21, 0, 55));

    // Class 102 cannot allocate 5; 207 at level 70 can allocate 5 but not 8; 208 can allocate 8.
    s.classId = 102;
    assertFalse(combat.canAllocate(5));
    s.classId = 207; s.level = 70;
    assertTrue(combat.canAllocate(5));
    assertFalse(combat.canAllocate(8));
    s.classId = 208;
    assertTrue(combat.canAllocate(8));
    assertArrayEquals(new String[] {"Basic", "Archery", "Assassin", "Explore", "Master"},
        PlayerClass.trees(207));
  }

  @Test
  public void soundTablesCoverTheCuesAndHitsFollowTheWeapon() throws IOException {
    // SkillAudio over GameAudio, closed in the finally block.
    SkillAudio audio = new SkillAudio(new GameAudio(RuntimeEnvironment.getApplication()));
    try {
      for (int fx : new int[] {12000001, 12000002, 12000003, 12000004, 12000005, 12000006,
          12000007, 12000008, 12000009, 12000015, 12000016, 12000020, 12000021, 12000022,
          12000023, 12000024, 12000025})
        assertTrue("cue " + fx, audio.effects.containsKey(fx));
      // catalog and state are set directly before attackFx reads them.
      audio.catalog = catalog;
      audio.state = s;
      // Nation 1 with no weapon gives 12000024; nation 2 with a shield in slot 8 gives 25, then
      // mace, sword and bow in slot 6 give 23, 22 and 21, and skill 103003 gives 20.
      assertEquals(12000024, audio.attackFx(-1, null));
      s.nation = 2;
      hold(8, SHIELD, 1);
      assertEquals(12000025, audio.attackFx(-1, null));
      hold(6, MACE, 1);
      assertEquals(12000023, audio.attackFx(-1, null));
      hold(6, SWORD, 1);
      assertEquals(12000022, audio.attackFx(-1, null));
      hold(6, BOW, 1);
      assertEquals(12000021, audio.attackFx(-1, null));
      assertEquals(12000020, audio.attackFx(-1, skill(103003)));
      // weaponFx for sequence 0x40 must name a cue in the effects table.
      assertTrue(audio.effects.containsKey(audio.weaponFx(-1, new int[] {0x40}, s)));
    } finally {
      audio.close();
    }
  }

  @Test
  public void builtInControlBoxesSitOnTheFallbackCentres() {
    SkillLayout layout = new SkillLayout();
    for (int control : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12}) {
      // The rect with its set home must equal the rect after the home is cleared to NaN, within
      // 0.01.
      float[] home = layout.rect(control, 576, 0);
      layout.homes[control][0] = layout.homes[control][1] = Float.NaN;
      assertArrayEquals("control " + control, home, layout.rect(control, 576, 0), 0.01f);
      // The base's second value grows by 64 when the argument goes from 576 to 640.
      assertEquals(layout.base(control, 576)[1] + 64, layout.base(control, 640)[1], 0.01f);
    }
    // The third rect value is 60 for control 0 and 99 for control 8.
    assertEquals(60f, layout.rect(0, 576, 0)[2], 0.01f);
    assertEquals(99f, layout.rect(8, 576, 0)[2], 0.01f);
  }
}
