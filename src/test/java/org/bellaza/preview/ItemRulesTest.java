/*
 * Drives SessionUiState with move requests and inbound packets against a snapshot of 90 empty item
 * slots, then checks the bytes it sends, the notices it sets, the log lines and the audio cues it
 * queues. Every outgoing packet lands in `sent`. `confirm` plays the server's answers to the
 * pending move, which lets multi-step moves continue. Item rows come from the catalog that
 * GameDataPreload loads.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Item rules (EquipmentRules, InventorySlots, ItemAmounts, AudioCues, WireNames) through SessionUiState. */
@RunWith(RobolectricTestRunner.class)
public class ItemRulesTest {
  private static final long DAGGER = 110110001L, SWORD = 120110001L, GREAT_SWORD = 120210001L,
      SHIELD = 160110001L, CAP = 201110001L, RING = 310110000L, SCROLL = 379093000L,
      HAT = 508110000L, BAG = 810340000L;
  /**
   * Every packet SessionUiState sends is appended here, in order.
   */
  private final List<byte[]> sent = new ArrayList<>();
  private final SessionUiState ui = new SessionUiState(sent::add);
  private final WorldSession.Snapshot s = new WorldSession.Snapshot();
  private ItemCatalog items;

  @Before
  public void setUp() throws IOException {
    items = GameDataPreload.catalog(RuntimeEnvironment.getApplication()).items;
    ui.loot.catalog = items;
    s.classId = 105; s.level = 10; s.hp = 100; s.nation = 2; s.socketId = 7;
    // Each of the 90 slots gets an item object, because `put` and the rules write into them in
    // place.
    for (int i = 0; i < 90; i++) s.items[i] = new WorldSession.Item();
  }

  private void put(int slot, long id) {
    // Durability 5 is the starting value that the charge test below subtracts from.
    s.items[slot].id = id; s.items[slot].count = 1; s.items[slot].durability = 5;
  }

  private static byte[] move(int direction, long id, int from, int to) {
    // Builds the expected move packet. Bag positions are slot minus 14, so slot 20 is 6 and slot
    // 14 is 0.
    return new KoConnection.Writer().u8(0x1F).u8(1).u8(direction).u32(id).u8(from).u8(to).toByteArray();
  }

  private boolean accept(int opcode, KoConnection.Writer body) throws IOException {
    return ui.accept(opcode, new KoConnection.Reader(body.toByteArray()), s);
  }

  /** The server's answers to a move: the 0x1F acknowledgement, then the bag list with the move applied. */
  private void confirm() throws IOException {
    SessionUiState.Move m = ui.move;
    // The acknowledgement is followed by 36 zero bytes.
    KoConnection.Writer ack = new KoConnection.Writer().u8(1).u8(1);
    for (int i = 0; i < 36; i++) ack.u8(0);
    accept(0x1F, ack);
    KoConnection.Writer list = new KoConnection.Writer().u8(0xE6).u8(0);
    // The bag list covers slots 14 to 41 (28 entries). Any slot the pending move touches carries
    // that move's "after" id.
    for (int slot = 14; slot < 42; slot++) {
      long id = s.items[slot].id;
      for (int i = 0; i < m.slots.length; i++) if (m.slots[i] == slot) id = m.after[i].id;
      list.u8(0).u8(0).u32(id);
    }
    accept(0xE9, list);
  }

  private boolean logged(String text) {
    for (GameLog.Line line : ui.log.lines) if (line.text.contains(text)) return true;
    return false;
  }

  @Test
  public void refusedMovesSendNothing() throws IOException {
    // Each refused move only sets a notice, so `sent` is empty and no move is pending once they
    // are all done.
    s.level = 5;
    put(20, GREAT_SWORD);
    ui.move(s, 20, 6, items);
    assertEquals("Bu eşya için seviye 10 gerekli", ui.notice);
    s.level = 10; s.classId = 109;
    ui.move(s, 20, 6, items);
    assertEquals("Bu eşyayı sınıfın kullanamaz", ui.notice);
    put(21, RING);
    ui.move(s, 21, 1, items);
    assertEquals("Bu eşya bu yuvaya takılamaz", ui.notice);
    put(22, HAT);
    ui.move(s, 22, 42, items);
    assertEquals("Bu eşya bu Cospre/Magic Bag yuvasına takılamaz", ui.notice);
    ui.move(s, 22, 54, items);
    assertEquals("Bu Magic Bag aktif değil", ui.notice);
    put(51, BAG);
    // An expiry one minute in the past counts as inactive, just like having no bag at all.
    s.items[51].expiration = Clock.millis() / 1000 - 60;
    ui.move(s, 22, 54, items);
    assertEquals("Bu Magic Bag aktif değil", ui.notice);
    assertTrue(sent.isEmpty());
    assertNull(ui.move);

    // With expiry an hour ahead, slot 66 is still refused. Slot 55 is accepted with direction 9
    // and slot 43 with direction 7.
    s.items[51].expiration = Clock.millis() / 1000 + 3600;
    ui.move(s, 22, 66, items);
    assertEquals("Bu Magic Bag aktif değil", ui.notice);
    ui.move(s, 22, 55, items);
    assertArrayEquals(move(9, HAT, 8, 1), sent.get(0));
    // Cleared by hand because no `confirm` is played for this move.
    ui.move = null;
    ui.move(s, 22, 43, items);
    assertArrayEquals(move(7, HAT, 8, 1), sent.get(1));
  }

  @Test
  public void twoHandedWeaponsAndShieldsPushEachOtherOut() throws IOException {
    put(6, SWORD); put(8, SHIELD); put(20, GREAT_SWORD);
    ui.move(s, 20, 6, items);
    // With a shield in slot 8, equipping the great sword first sends the shield to bag position 0
    // (slot 14).
    assertArrayEquals(move(2, SHIELD, 8, 0), sent.get(0));
    confirm();
    assertEquals(SHIELD, s.items[14].id);
    // Only after the first confirm is the great sword itself sent to slot 6, and the sword it
    // replaces goes to slot 20.
    assertArrayEquals(move(1, GREAT_SWORD, 6, 6), sent.get(1));
    confirm();
    assertEquals(GREAT_SWORD, s.items[6].id);
    assertEquals(SWORD, s.items[20].id);
    assertTrue(ItemCatalog.empty(s, 8));

    ui.move(s, 14, 8, items);
    // Equipping the shield again pushes the great sword out to slot 14.
    assertArrayEquals(move(1, SHIELD, 0, 8), sent.get(2));
    confirm();
    assertEquals(SHIELD, s.items[8].id);
    assertEquals(GREAT_SWORD, s.items[14].id);
    assertTrue(ItemCatalog.empty(s, 6));
    assertNull(ui.move);
  }

  @Test
  public void equipFindsTheSlotAndBagMovesPlayTheItemCue() throws IOException {
    put(20, DAGGER); put(21, DAGGER);
    assertTrue(ui.equipItem(s, DAGGER, items));
    // The first dagger goes to slot 6 from bag position 6. After the confirm, the second goes from
    // position 7 to slot 8.
    assertArrayEquals(move(1, DAGGER, 6, 6), sent.get(0));
    confirm();
    assertArrayEquals(move(1, DAGGER, 7, 8), sent.get(1));
    confirm();
    assertEquals(DAGGER, s.items[8].id);
    // Equipping the daggers queues no audio cue.
    assertNull(ui.audioEvents.poll());

    put(51, BAG); put(30, BAG);
    assertTrue(ui.equipItem(s, BAG, items));
    assertArrayEquals(move(7, BAG, 16, 10), sent.get(2));
    ui.move = null;

    put(25, SWORD);
    ui.move(s, 25, 26, items);
    confirm();
    put(27, CAP);
    ui.move(s, 27, 28, items);
    confirm();
    // Bag-to-bag moves queue one cue each, in the order the moves were made, with -1 as the second
    // element.
    assertArrayEquals(new int[] {12000004, -1}, ui.audioEvents.poll());
    assertArrayEquals(new int[] {12000003, -1}, ui.audioEvents.poll());
  }

  @Test
  public void packetsUseLevelCuesChargesAndDisplayNames() throws IOException {
    s.level = 9;
    // Two 0x1B packets for ids 7 and 99 each queue a cue. The one for 99 carries 99 as its second
    // element and the one for 7 carries -1.
    for (int id : new int[] {7, 99}) {
      accept(0x1B, new KoConnection.Writer().u32(id).u8(10).u16(0).u8(0).u64(1000).u64(0)
          .u16(100).u16(100).u16(50).u16(50).u32(500).u32(0));
    }
    assertArrayEquals(new int[] {12000002, -1}, ui.audioEvents.poll());
    assertArrayEquals(new int[] {12000001, 99}, ui.audioEvents.poll());

    put(20, SCROLL); put(21, DAGGER);
    KoConnection.Writer update = new KoConnection.Writer().u16(2);
    // Each entry gives a slot, an id and a new amount: 3 for the scroll and 2 for the dagger.
    update.u8(1).u8(6).u32(SCROLL).u32(1).u8(0).u16(3).u32(0).u32(0);
    update.u8(1).u8(7).u32(DAGGER).u32(1).u8(0).u16(2).u32(0).u32(0);
    assertTrue(accept(0x3D, update));
    // From durability 5 to 3, the scroll's log line carries 2 and 3. The dagger gets no line.
    assertTrue(logged("Blessed Scroll · 2 kullanım harcandı; kalan: 3"));
    assertFalse(logged("Dagger ·"));
    ItemCatalog.Row scroll = items.get(SCROLL);
    assertEquals(3, ItemAmounts.display(scroll, s.items[20]));
    assertEquals(5, ItemAmounts.preview(scroll, 1));
    assertTrue(ItemAmounts.showCount(scroll, 1));
    assertTrue(ItemAmounts.showCount(items.get(391010000L), 2));
    assertFalse(ItemAmounts.showCount(items.get(DAGGER), 1));

    // The single bytes 0xDE and 0xF0 must come out as the letters shown in the expected name and
    // text.
    byte[] name = {(byte) 0xDE, 'u', 'l', 'e'}, text = {'s', 'a', (byte) 0xF0, ' ', 'o', 'l'};
    accept(0x10, new KoConnection.Writer().u8(2).u8(0).u32(99).u8(name.length).bytes(name)
        .u16(text.length).bytes(text));
    assertArrayEquals(new String[] {"Şule"}, ui.threads());
    // The thread is keyed by the decoded name, and its text ends with two newlines.
    assertEquals("Şule: sağ ol\n\n", ui.thread("Şule"));
  }
}
