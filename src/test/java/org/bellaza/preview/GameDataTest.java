/*
 * Checks the launcher's game-data preload and the catalogs built over shipped data files. The
 * preload reports progress through a callback and calls the native world. ShadowNativeWorld
 * records those calls as strings, and stages() reads the zone and stage back from them. The
 * catalog tests assert exact ids, prices, names and fallbacks taken from those files.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.bellaza.preview.stubs.ShadowNativeWorld;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher's preload and the catalogs over the shipped data files. */
@RunWith(RobolectricTestRunner.class)
public class GameDataTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /** "zone state" of each native preparation stage the stand-in saw. */
  private static List<String> stages() {
    // Each recorded call that begins with "prepareGameData" adds its last two words. A call ending
    // in "21 0" adds "21 0".
    List<String> stages = new ArrayList<>();
    // Holds the recorder list's monitor while iterating it.
    synchronized (ShadowNativeWorld.calls) {
      for (String call : ShadowNativeWorld.calls) if (call.startsWith("prepareGameData")) {
        String[] words = call.split(" ");
        stages.add(words[words.length - 2] + " " + words[words.length - 1]);
      }
    }
    return stages;
  }

  @Test
  public void preloadRunsTwelveStagesOnceAndCanBeTrimmedOrCancelled() throws IOException {
    // Clears the recorded calls and trims any cached preload, so the first prepare below runs
    // every stage.
    ShadowNativeWorld.reset();
    GameDataPreload.trim();
    List<Integer> steps = new ArrayList<>();
    // Every report must carry a total of 12. The step numbers are kept so each run's sequence can
    // be compared.
    GameDataPreload.Progress progress = (step, total, message) -> {
      assertEquals(12, total);
      steps.add(step);
    };
    GameDataPreload.prepare(context, progress, () -> {});
    // Thirteen reports for twelve stages: one at step 0, then one after each stage.
    assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12), steps);
    assertEquals("21 0", stages().get(0));
    assertEquals("21 11", stages().get(11));
    CombatCatalog catalog = GameDataPreload.catalog(context);
    steps.clear();
    // Once prepared, a second prepare reports only the final step 12 and records no further native
    // stage.
    GameDataPreload.prepare(context, progress, () -> {});
    assertEquals(List.of(12), steps);
    assertEquals(12, stages().size());

    // Two zones are remembered, and the stages below run zone 2. So the later 999 did not take its
    // place.
    GameDataPreload.rememberZone(context, 2);
    GameDataPreload.rememberZone(context, 999);
    // Trimming after the zone change cancels native data with true, and the next catalog is a new
    // instance.
    GameDataPreload.trim();
    assertTrue(ShadowNativeWorld.called("cancelGameData true"));
    CombatCatalog rebuilt = GameDataPreload.catalog(context);
    assertNotSame(catalog, rebuilt);
    ShadowNativeWorld.calls.clear();
    // A one-element array lets the lambda count the checks. The sixth check throws, and by then
    // zone 2 has run stages 0 to 2.
    int[] checks = {0};
    try {
      GameDataPreload.prepare(context, progress, () -> {
        if (++checks[0] == 6) throw new IOException("stopped");
      });
      fail();
    } catch (IOException expected) {
      assertEquals("stopped", expected.getMessage());
    }
    // An aborted prepare cancels native data with false, and the catalog built before it stays the
    // same instance.
    assertTrue(ShadowNativeWorld.called("cancelGameData false"));
    assertEquals(List.of("2 0", "2 1", "2 2"), stages());
    assertSame(rebuilt, GameDataPreload.catalog(context));
    // After an explicit cancel, a full prepare sets the first native state value to 1.
    GameDataPreload.cancel();
    GameDataPreload.prepare(context, progress, () -> {});
    assertEquals(1, NativeWorld.gameDataState()[0]);
  }

  @Test
  public void combatCatalogReadsTheShippedTables() throws IOException {
    CombatCatalog c = GameDataPreload.catalog(context);
    // Each listed class id must have at least two warm effects. Class 107's list is checked
    // exactly.
    for (int classId : new int[] {101, 105, 102, 107, 103, 109, 104, 111, 201, 205, 202, 207, 203, 209, 204, 211})
      assertTrue("skills of " + classId, c.warmEffects(classId).length >= 2);
    assertArrayEquals(new int[] {107003, 107010, 107505, 107605}, c.warmEffects(107));
    // A negative id resolves as a potion: -389010000 gives self potion 490010. -391010000 and the
    // plain id 999 resolve to null.
    CombatCatalog.Skill potion = c.resolve(-389010000);
    assertTrue(potion.potion() && potion.self() && potion.id() == 490010);
    assertNull(c.resolve(-391010000));
    assertNull(c.resolve(999));
    CombatCatalog.Skill triple = c.skills.get(107505);
    assertTrue(SkillWeapon.archery(triple) && SkillWeapon.assassin(c.skills.get(107605)));
    assertEquals(3, triple.arrowCount);
    WorldSession.Snapshot s = new WorldSession.Snapshot();
    s.classId = 107; s.level = 1;
    // Skill 107505 unlocks for class 107 at level 1 only with a 1 at index 5 of the nine counters.
    // It stays locked for class 102.
    assertTrue(triple.unlocked(s, new int[] {0, 0, 0, 0, 0, 1, 0, 0, 0}));
    assertFalse(triple.unlocked(s, new int[9]));
    s.classId = 102;
    assertFalse(triple.unlocked(s, new int[] {0, 0, 0, 0, 0, 1, 0, 0, 0}));

    // All 90 slots get items so the weapon lookups meet no null slot. Item 160110001 in slot 8
    // counts as no weapon and gives {100, 10, 0}. Item 110110001 gives {110, 20, 11}. Adding
    // 170110001 in slot 6 gives {130, 50, 70}.
    for (int i = 0; i < 90; i++) s.items[i] = new WorldSession.Item();
    s.items[8].id = 160110001L;
    assertFalse(c.hasWeapon(s));
    assertArrayEquals(new int[] {100, 10, 0}, c.weapon(s));
    s.items[8].id = 110110001L;
    assertArrayEquals(new int[] {110, 20, 11}, c.weapon(s));
    s.items[6].id = 170110001L;
    assertArrayEquals(new int[] {130, 50, 70}, c.weapon(s));

    // Id 14001 has no kind-1 name and falls back to "Mob #14001". With kind 2 it names the
    // merchant.
    assertEquals("Field Rat", c.npcName(1101, 1));
    assertEquals("Mob #14001", c.npcName(14001, 1));
    assertEquals("Weapon Merchant", c.npcName(14001, 2));
    assertEquals(Integer.valueOf(21), c.npcRoles.get(14001));
    assertEquals(150, c.timed.get(207010).speed);
    assertTrue(c.timed.get(103003).periodicDamage);
    CombatCatalog.Skill ring = c.skills.get(109010);
    try {
      // lowerNova is a static flag, so finally resets it for later tests. With it set, v[22] maps
      // to 1313 instead of 1312.
      CombatCatalog.lowerNova = true;
      assertEquals(1313, ring.selfFx(ring.v[22]));
      assertEquals(1311, ring.selfFx(ring.v[21]));
    } finally {
      CombatCatalog.lowerNova = false;
    }
    assertEquals(1312, ring.selfFx(ring.v[22]));
    for (ItemCatalog.Row row : c.items.rows.values()) {
      // Each item row needs a preferred slot of at least zero for this snapshot, or attach of 100
      // or more, or exactly 255. Its icon must open too, and is closed at once.
      assertTrue(row.name, EquipmentRules.preferred(row, s) >= 0 || row.attach >= 100 || row.attach == 255);
      PatchAssets.open(context, "live/item-icons/" + row.icon + ".png").close();
    }
  }

  @Test
  public void npcCatalogGivesShopPagesPricesAndTexts() throws IOException {
    NpcCatalog npc = new NpcCatalog(new NpcUiSource(context));
    // The second role value of NPC 14001 names its shop page. The page has 24 entries: index 6
    // holds 160110001, and entry 7 is an empty id 0.
    List<NpcCatalog.Product> page = npc.shop(npc.roles.get(14001)[1]);
    assertEquals(24, page.size());
    assertEquals(110110001L, page.get(0).id);
    assertEquals(160110001L, page.get(6).id);
    assertEquals(6, page.get(6).index);
    assertEquals(0, page.get(7).id);
    assertEquals(810340000L, npc.shop(npc.roles.get(14006)[1]).get(1).id);
    // An unknown shop id gives an empty list.
    assertTrue(npc.shop(5).isEmpty());
    for (int id = 14001; id <= 14006; id++) assertTrue("service " + id, npc.service(id));
    assertFalse(npc.service(1101));
    ItemCatalog items = GameDataPreload.catalog(context).items;
    // Each non-empty product in every shop must have both an item row and a price.
    for (List<NpcCatalog.Product> products : npc.shops.values())
      for (NpcCatalog.Product product : products) if (product.id != 0) {
        assertNotNull("row " + product.id, items.get(product.id));
        assertNotNull("price " + product.id, npc.prices.get(product.id));
      }
    assertEquals(20, npc.prices.get(389010000L).buy);
    assertEquals(1000, npc.prices.get(810340000L).cost(true));
    // Trade 1003 lowers a price of 20 to 18, while trade 1001 keeps it at 20.
    assertEquals(18, npc.trades.price(1003, 389010000L, 20));
    assertEquals(20, npc.trades.price(1001, 389010000L, 20));
    assertEquals("Satın al", npc.text(1, false));
    assertEquals("Satın al", npc.text(1, true));
    assertEquals("Hoş geldin sen, neye ihtiyacın var?", npc.text(101, true));
    // An unknown text id falls back to "Seçenek #" plus the id.
    assertEquals("Seçenek #77", npc.text(77, false));
    try {
      // A missing JSON file raises IllegalStateException naming the file.
      new NpcUiSource(context).json("missing.json");
      fail();
    } catch (IllegalStateException expected) {
      assertEquals("NPC data: missing.json", expected.getMessage());
    }
  }

  @Test
  public void mapSpawnsDropSearchAndDropGroups() throws IOException {
    MapSpawnCatalog map = new MapSpawnCatalog(context);
    for (int zone : new int[] {1, 2, 21}) {
      assertTrue(ZoneMap.supported(zone));
      // Zone 21 uses the plain minimap file, and the other zones add their map name. Each spawn
      // lies strictly between 0 and the zone's extent.
      PatchAssets.open(context, zone == 21 ? "live/minimap.png" : "live/minimap-" + ZoneMap.map(zone) + ".png").close();
      assertFalse(map.zone(zone).isEmpty());
      for (MapSpawnCatalog.Entry e : map.zone(zone))
        assertTrue(e.name, e.x > 0 && e.z > 0 && e.x < ZoneMap.extent(zone) && e.z < ZoneMap.extent(zone));
    }
    // With both flags set, zone 21 gives nine spawn types, starting with the rat and the wolf.
    // Clearing the first flag leaves seven.
    List<MapSpawnCatalog.Entry> types = MapSpawnCatalog.types(map.zone(21), true, true);
    assertEquals(9, types.size());
    assertEquals("Field Rat", types.get(0).name);
    assertEquals("Grey Wolf", types.get(1).name);
    assertEquals(2, types.get(2).kind);
    assertEquals(7, MapSpawnCatalog.types(map.zone(21), false, true).size());
    assertTrue(map.zone(99).isEmpty());

    DropSearchCatalog search = DropSearchCatalog.get(context);
    // The search trims and ignores case, so "  RAT " finds one rat. A single letter finds nothing,
    // and merchants are not listed.
    assertEquals(1, search.find("  RAT ").size());
    assertEquals("Field Rat Lv 2 · Moradon", search.find("  RAT ").get(0).label());
    assertEquals("Bone Soldier Lv 12 · Karus Castle", search.find("bone").get(0).label());
    assertTrue(search.find("r").isEmpty());
    assertTrue(search.find("Merchant").isEmpty());

    List<byte[]> sent = new ArrayList<>();
    TargetInspection inspection = new TargetInspection(sent::add);
    inspection.catalog(Collections.emptyMap(), path -> PatchAssets.open(context, path));
    inspection.enabled = true;
    // The drop request goes out on the tick after openDrops, giving exactly one sent packet.
    inspection.tick(1, -1, 21, 0, 10);
    inspection.openDrops(TargetInspection.SEARCH, 1101, 0);
    inspection.tick(1, -1, 21, 0, 11);
    assertEquals(1, sent.size());
    // The reply has kind 1, NPC 1101, a count of 3, then (id, u16 value) pairs: 1001/3000,
    // 389010000/2000 and 1002/500. 3000 reads as 30.0 percent. Group 1001 expands to two items,
    // the plain item has no members, and group 1002 has five.
    inspection.acceptDrops(new KoConnection.Reader(new KoConnection.Writer().u8(1).u16(1101).u32(3)
        .u32(1001).u16(3000).u32(389010000L).u16(2000).u32(1002).u16(500).toByteArray()), 11.1);
    List<TargetInspection.Drop> rows = inspection.drops.rows;
    assertEquals(List.of(389010000L, 389020000L), rows.get(0).members);
    assertTrue(rows.get(1).members.isEmpty());
    assertEquals(5, rows.get(2).members.size());
    assertEquals(30.0, rows.get(0).percent, 1e-9);
    // If every group file is missing, expand still returns rows, only with empty members.
    DropGroups missing = new DropGroups(path -> { throw new FileNotFoundException(path); });
    assertTrue(missing.expand(rows, 1101).get(0).members.isEmpty());
  }
}
