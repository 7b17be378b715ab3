/*
 * Keeps a bounded, time-limited registry of nearby loot bundles and drives a single
 * request/response exchange for opening them and taking items. Bundle announcements get their
 * position from recently remembered NPC positions; a bundle whose NPC position is unknown stays
 * unlocated and cannot be viewed or opened. open sends the contents request, tick sends at most
 * one follow-up request per call, and accept applies server replies. The waiting flag, the
 * requested slot and a five-second deadline tie each reply to its request. Bundles expire 20
 * seconds after they appear.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Tracks nearby loot bundles and drives opening them and taking or collecting their items. */
final class AutoLoot {
    /**
     * RANGE is compared with the horizontal distance over x and z only; height is ignored.
     */
    static final int MAX_SLOTS = 12; static final float RANGE = 4.5f;
    /**
     * items and counts stay null until contents arrive; a zero item id marks an empty slot. next
     * is the collect cursor.
     */
    static final class Bundle {
        final long id; float x, y, z; boolean located; int npc; double born; long[] items; int[] counts; int next;
        Bundle(long id, double born) { this.id = id; this.born = born; }
        /**
         * The cursor is not copied, and the arrays are cloned, so changes to a copy never reach
         * the live bundle.
         */
        Bundle copy() { Bundle b = new Bundle(id, born); b.npc = npc; b.x = x; b.y = y; b.z = z; b.located = located;
            b.items = items == null ? null : items.clone(); b.counts = counts == null ? null : counts.clone(); return b; }
    }
    /**
     * Last known NPC position and the time it was seen, used to place bundles announced for that
     * NPC.
     */
    static final class Position { float x, y, z; double at; Position(float x, float y, float z, double at) { this.x = x; this.y = y; this.z = z; this.at = at; } }
    InfoMessages info = InfoMessages.NONE;
    final WorldCombat.Sender sender; final ArrayDeque<Bundle> queue = new ArrayDeque<>();
    /**
     * Ids already announced, in arrival order so that the oldest is evicted at 128 entries;
     * entries older than 25 seconds are dropped each tick.
     */
    final LinkedHashMap<Long, Double> seen = new LinkedHashMap<>();
    final LinkedHashMap<Long, Bundle> bundles = new LinkedHashMap<>(); final Map<Integer, Position> positions = new HashMap<>();
    /**
     * requested is the slot of the take request in flight, or -1 while a contents request is in
     * flight. takeSlot is a take queued for the next tick. opened is the bundle shown for manual
     * looting, or 0.
     */
    Bundle current; ItemCatalog catalog; boolean collecting; boolean waiting; int takeSlot = -1; int requested = -1; double deadline; long opened;
    String notice = "";
    AutoLoot(WorldCombat.Sender sender) { this.sender = sender; }
    /**
     * A queued take counts as busy, so the user cannot start a second action before tick sends the
     * first.
     */
    boolean busy() { return waiting || collecting || takeSlot >= 0; }
    void sceneChanged() { queue.clear(); seen.clear(); bundles.clear(); positions.clear(); current = null; waiting = collecting = false; requested = takeSlot = -1; deadline = 0; opened = 0; notice = ""; }
    /**
     * Reads records of 8 floats, and the k + 7 bound skips a trailing partial record. Fields 2, 4
     * and 3 are stored as x, y and z in that order, and positions older than 25 seconds are
     * dropped.
     */
    void remember(float[] npcs, double now) { for (int k = 0; k + 7 < npcs.length; k += 8) positions.put((int) npcs[k], new Position(npcs[k + 2], npcs[k + 4], npcs[k + 3], now)); positions.values().removeIf(p -> now - p.at > 25); }
    ArrayList<Bundle> view() { ArrayList<Bundle> out = new ArrayList<>(); for (Bundle b : bundles.values()) if (b.located) out.add(b.copy()); return out; }
    /**
     * Among located bundles, the closest one within RANGE inclusive wins; returns null when none
     * qualifies.
     */
    Bundle nearest(WorldSession.Snapshot me) { Bundle best = null; float distance = RANGE; for (Bundle bundle : bundles.values()) { float d = (float) Math.hypot(bundle.x - me.x, bundle.z - me.z); if (bundle.located && d <= distance) { best = bundle; distance = d; } } return best; }
    void open(long id, boolean collect, WorldSession.Snapshot me, double now) throws IOException {
        // The 20-second cut-off is the same one tick uses for expiry, so a bundle about to be
        // dropped is not opened.
        Bundle bundle = bundles.get(id); if (bundle == null || !bundle.located || me.hp <= 0 || now - bundle.born >= 20 || busy()) return;
        if (Math.hypot(bundle.x - me.x, bundle.z - me.z) > RANGE) { notice = "Kutuya yaklaşın"; info.fail(notice); return; }
        // Collecting leaves opened at 0, so only manual opens set the panel id. Clearing items
        // forces fresh contents from the server.
        current = bundle; opened = collect ? 0 : id; collecting = collect; takeSlot = -1; requested = -1; current.items = null; current.counts = null; current.next = 0;
        // If sending fails, all state is rolled back before rethrowing, so the loot flow is not
        // left waiting on a request that was never sent.
        notice = "Kutu açılıyor…"; waiting = true; deadline = now + 5; try { sender.send(new KoConnection.Writer().u8(36).u32(current.id).toByteArray()); } catch (IOException ex) { current = null; collecting = waiting = false; requested = -1; takeSlot = -1; opened = 0; deadline = 0; notice = ""; throw ex; }
    }
    /**
     * Only queues the slot; tick sends the take request.
     */
    void take(int slot) { if (current != null && current.items != null && !busy() && slot >= 0 && slot < current.items.length && current.items[slot] != 0) takeSlot = slot; }
    void collect() { if (current != null && current.items != null && !busy()) { collecting = true; current.next = 0; } }
    void closePanel() { opened = 0; }
    void remove(long id) { bundles.remove(id); if (opened == id) opened = 0; if (current != null && current.id == id) { current = null; collecting = waiting = false; requested = takeSlot = -1; } }
    /**
     * Removes the bundle only once contents are known and every slot holds a zero id.
     */
    void removeIfEmpty(Bundle bundle) { if (bundle == null || bundle.items == null) return; for (long id : bundle.items) if (id != 0) return; remove(bundle.id); }
    /**
     * Before contents arrive, any offset below MAX_SLOTS is accepted.
     */
    int slotLimit(long id) { Bundle bundle = bundles.get(id); return bundle == null || bundle.items == null ? MAX_SLOTS : bundle.items.length; }
    void tick(WorldSession.Snapshot me, boolean busyFlow, double now) throws IOException {
        // Iterates a copy because remove changes bundles.
        remember(me.npcs, now); seen.values().removeIf(born -> now - born > 25); for (Bundle bundle : new ArrayList<>(bundles.values())) if (now - bundle.born >= 20) remove(bundle.id);
        if (me.hp <= 0) { current = null; collecting = waiting = false; takeSlot = -1; opened = 0; return; }
        if (waiting && now >= deadline) { notice = "Loot yanıtı gelmedi; tekrar deneyin"; info.fail(notice); current = null; collecting = waiting = false; takeSlot = -1; return; }
        if (busyFlow || current == null || waiting) return;
        if (Math.hypot(current.x - me.x, current.z - me.z) > RANGE) { collecting = false; takeSlot = -1; opened = 0; current = null; return; }
        // A request of -1 marks this as a contents request, which the command 36 handler requires.
        if (current.items == null) { sender.send(new KoConnection.Writer().u8(36).u32(current.id).toByteArray()); requested = -1; waiting = true; deadline = now + 5; return; }
        // A queued take goes before collecting. Collecting skips empty slots and moves the cursor
        // past the requested one: with items {0, 7, 0, 9} and next at 0, slot 1 is requested and
        // next becomes 2.
        if (takeSlot >= 0) requested = takeSlot;
        else if (collecting) { while (current.next < current.items.length && current.items[current.next] == 0) current.next++; if (current.next >= current.items.length) { collecting = false; removeIfEmpty(current); return; } requested = current.next++; }
        else return;
        // The take request carries the bundle id, the item id in that slot and the slot offset.
        takeSlot = -1; sender.send(new KoConnection.Writer().u8(38).u32(current.id).u32(current.items[requested]).u16(requested).toByteArray()); waiting = true; deadline = now + 5;
    }
    /**
     * Returns true when the command was handled here and throws IOException on a malformed reply.
     */
    boolean accept(int command, KoConnection.Reader r, WorldSession.Snapshot me, double now) throws IOException {
        // Zero ids, ids above 2100000000 and repeated ids are ignored. Positions are refreshed
        // first so the bundle gets its NPC's current position, and when a table is full the oldest
        // entry is evicted.
        if (command == 35) { int npc = (int) r.u32(); long id = r.u32(); r.u8(); r.end(); if (id != 0 && id <= 2100000000L && !seen.containsKey(id)) { remember(me.npcs, now); if (seen.size() >= 128) seen.remove(seen.keySet().iterator().next()); seen.put(id, now); if (bundles.size() >= 128) remove(bundles.keySet().iterator().next()); Bundle bundle = new Bundle(id, now); bundle.npc = npc; Position p = positions.get(npc); if (p != null) { bundle.x = p.x; bundle.y = p.y; bundle.z = p.z; bundle.located = true; } bundles.put(id, bundle); } return true; }
        if (command == 36) {
            // In mode 1 each slot takes 6 bytes (a u32 item id and a u16 count) and there must be
            // exactly 8 or 12 slots; any other mode consumes one fixed record and leaves 8 empty
            // slots.
            long id = r.u32(); int mode = r.u8(), slots = mode == 1 ? r.remaining() / 6 : 8;
            if (mode == 1 && (r.remaining() % 6 != 0 || (slots != 8 && slots != 12))) throw new IOException("Geçersiz loot kutu içeriği");
            long[] items = new long[slots]; int[] counts = new int[slots]; if (mode == 1) for (int i = 0; i < slots; i++) { items[i] = r.u32(); counts[i] = r.u16(); if (counts[i] <= 0) items[i] = 0; } else { r.u32(); r.u16(); } r.end();
            // Only a reply to our own outstanding contents request is applied; a mode other than 1
            // drops the bundle.
            if (current != null && current.id == id && waiting && requested == -1) { if (mode == 1) { current.items = items; current.counts = counts; current.next = 0; waiting = false; notice = ""; removeIfEmpty(current); } else { remove(id); notice = "Kutu artık alınamıyor"; } } return true;
        }
        // For results 0, 4, 6 and 7, waiting clears only if a take is in flight. Result 4 empties
        // the requested slot, every other result stops collecting, and only result 4 skips
        // info.fail.
        if (command != 38) return false; int result = r.u8(); if (result == 0 || result == 4 || result == 6 || result == 7) { r.end(); if (waiting && requested >= 0) { waiting = false; if (result == 4 && current != null && current.items != null) { current.items[requested] = 0; removeIfEmpty(current); } } if (result != 4) collecting = false; notice = result == 4 ? "Loot parti üyesine verildi" : result == 6 ? "Loot alınamadı: taşıma ağırlığı dolu" : result == 7 ? "Loot alınamadı: envanter dolu" : "Loot alınamadı (hak, mesafe, yer veya süre)"; if (result != 4) info.fail(notice); return true; }
        // another party member picked up an item from a bundle
        if (result == 3) { long bundleId = r.u32(); long looter = r.u32(); String name = r.string(255); int taken = r.u16(); r.end(); if (taken >= MAX_SLOTS) throw new IOException("Geçersiz loot kutu yuvası"); Bundle owner = bundles.get(bundleId); if (owner != null && owner.items != null) { if (taken >= owner.items.length) throw new IOException("Loot yuvası kutu içeriği dışında"); owner.items[taken] = 0; } removeIfEmpty(owner); notice = "Loot: " + WireNames.display(name); info.add(info.name(looter) + " · " + WireNames.display(name) + " aldı (parti)", -6579201); return true; }
        // Results 1, 2 and 5 carry item details; any other value is rejected.
        if (result != 1 && result != 2 && result != 5) throw new IOException("Geçersiz loot sonucu");
        // Result 2 carries no count field, so count is taken as 0.
        long id = r.u32(); int slot = r.u8(); long itemId = r.u32(); int count = result == 2 ? 0 : r.u16(); long money = r.u32(); int offset = r.u16(); r.end();
        if (offset >= slotLimit(id) || (slot != 0xff && slot >= 28) || (result == 2 && slot != 0xff) || itemId == 0 || (result != 2 && count == 0)) throw new IOException("Geçersiz loot eşya cevabı");
        // An item with the same id keeps its existing fields apart from the new count; a different
        // item starts fresh and takes its durability from the catalog row, if there is one.
        // Bumping inventoryRevision signals the change.
        if (slot != 0xff) { int idx = 14 + slot; WorldSession.Item old = me.items[idx]; WorldSession.Item item = old != null && old.id == itemId ? old.copy() : new WorldSession.Item(); item.id = itemId; item.count = count; if (old == null || old.id != itemId) { ItemCatalog.Row row = catalog == null ? null : catalog.get(itemId); if (row != null) item.durability = row.details[5]; } me.items[idx] = item; me.inventoryRevision++; }
        // The gold total is always overwritten with the server's value, even when an item was
        // taken.
        me.gold = money; notice = slot == 0xff ? "Noah alındı" : "Loot alındı: " + (catalog == null ? "#" + itemId : catalog.name(itemId));
        // waiting clears only when the reply matches our bundle and requested offset; otherwise
        // the request stays pending until a matching reply arrives or tick reports a timeout.
        Bundle bundle = bundles.get(id); if (bundle != null && bundle.items != null) { if (offset >= bundle.items.length) throw new IOException("Loot yuvası kutu içeriği dışında"); bundle.items[offset] = 0; } if (current != null && current.id == id && waiting && requested == offset) waiting = false; removeIfEmpty(bundle); return true;
    }
}
