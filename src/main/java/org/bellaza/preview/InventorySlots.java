/*
 * The sections of the 90 items of WorldSession.Snapshot: 0 to 13 equipment (EquipmentRules),
 * 14 to 41 the bag, 42 to 53 cosmetic slots and 54 to 89 storage, three Magic Bags of 12 slots.
 * Cosmetic slots 42 to 50 take cospre pieces, a row with attach 100 + (slot - 42), and 51 to 53
 * take Magic Bags (attach 109); the bag in slot 51 + i opens storage bag i, slots 54 + 12 * i on.
 * Server item lists name a slot by section kind and index: 0 equipment, 1 bag, 2 cosmetic,
 * 3 storage; kind 5 is a store the snapshot does not keep. Item moves (opcode 0x1F) send a
 * direction and the two indexes within their sections.
 */
package org.bellaza.preview;

final class InventorySlots {
    private InventorySlots() {}

    static boolean bag(int slot) { return slot >= 14 && slot < 42; }

    static boolean cosmetic(int slot) { return slot >= 42 && slot < 54; }

    static boolean storage(int slot) { return slot >= 54 && slot < 90; }

    /**
     * The snapshot index, -1 for a slot of kind 5 (not kept), -2 for an unknown kind or an index
     * outside its section. Example: kind 1, slot 3 gives 17.
     */
    static int section(int kind, int slot) {
        if (kind == 5) return -1;
        int[] start = {0, 14, 42, 54}, size = {14, 28, 12, 36};
        if (kind < 0 || kind >= start.length || slot < 0 || slot >= size[kind]) return -2;
        return start[kind] + slot;
    }

    private static int kind(int slot) {
        return slot < 14 ? 0 : bag(slot) ? 1 : cosmetic(slot) ? 2 : 3;
    }

    /**
     * {direction, source index, target index} for the 0x1F move, or null when there is no direct
     * move. Directions: 1 bag to equipment, 2 equipment to bag, 3 bag to bag, 4 equipment to
     * equipment, 7 bag to cosmetic, 8 cosmetic to bag, 9 bag to storage, 10 storage to bag,
     * 11 storage to storage. Example: 20 to 6 gives {1, 6, 6}.
     */
    static int[] route(int from, int to) {
        int[] start = {0, 14, 42, 54};
        int a = kind(from), b = kind(to);
        int direction = a == 1 && b == 0 ? 1 : a == 0 && b == 1 ? 2 : a == 1 && b == 1 ? 3
                : a == 0 && b == 0 ? 4 : a == 1 && b == 2 ? 7 : a == 2 && b == 1 ? 8
                : a == 1 && b == 3 ? 9 : a == 3 && b == 1 ? 10 : a == 3 && b == 3 ? 11 : 0;
        return direction == 0 ? null : new int[]{direction, from - start[a], to - start[b]};
    }

    /**
     * Storage bag 0 to 2 is open while slot 51 + bag holds an unexpired item.
     */
    static boolean bagOpen(WorldSession.Snapshot s, int bag) {
        if (bag < 0 || bag > 2 || ItemCatalog.empty(s, 51 + bag)) return false;
        long expiration = s.items[51 + bag].expiration;
        return expiration == 0 || expiration > Clock.millis() / 1000;
    }

    /**
     * Whether the item fits cosmetic slot to and the character meets its requirements.
     */
    static boolean canEquip(ItemCatalog.Row row, int to, WorldSession.Snapshot s) {
        if (row == null || !cosmetic(to)) return false;
        boolean fits = to <= 50 ? row.attach == 100 + to - 42 : row.attach == 109;
        return fits && EquipmentRules.requirements(row, s).isEmpty();
    }

    /**
     * The cosmetic slot of a cosmetic item: its cospre slot, or for a Magic Bag the first empty
     * bag slot (51 when all are taken); -1 for any other item.
     */
    static int equipSlot(ItemCatalog.Row row, WorldSession.Snapshot s) {
        if (row == null) return -1;
        if (row.attach >= 100 && row.attach <= 108) return 42 + row.attach - 100;
        if (row.attach != 109) return -1;
        for (int slot = 51; slot < 54; slot++) if (ItemCatalog.empty(s, slot)) return slot;
        return 51;
    }
}
