/*
 * Rules for wearing an item in the fourteen equipment slots (0 to 13) of WorldSession.Snapshot
 * items. Slots: 0 and 2 earrings, 1 helmet, 3 necklace, 4 chest, 5 cape, 6 main hand, 7 belt,
 * 8 offhand, 9 and 11 rings, 10 legs, 12 gloves, 13 boots. A catalog row's attach says where the
 * item goes: 0 either hand, 1 main hand, 2 offhand, 3 two-handed in the main hand, 4 two-handed in
 * the offhand, 5 chest, 6 legs, 7 helmet, 8 gloves, 9 boots, 10 earring, 11 necklace, 12 ring,
 * 13 cape, 14 belt. Attach 100 and above are cosmetic items (InventorySlots), any other value is
 * not worn. A row's details[6] is the level it needs and details[7] the class, 0 for none.
 */
package org.bellaza.preview;

final class EquipmentRules {
    private static final int[][] SLOTS = {
            {6, 8}, {6}, {8}, {6}, {8}, {4}, {10}, {1}, {12}, {13}, {0, 2}, {3}, {9, 11}, {5}, {7}
    };

    private EquipmentRules() {}

    private static int[] slots(ItemCatalog.Row row) {
        return row == null || row.attach < 0 || row.attach >= SLOTS.length ? new int[0] : SLOTS[row.attach];
    }

    private static int detail(ItemCatalog.Row row, int index) {
        return row.details != null && index < row.details.length ? row.details[index] : 0;
    }

    static boolean slotAllowed(ItemCatalog.Row row, int slot) {
        for (int allowed : slots(row)) if (allowed == slot) return true;
        return false;
    }

    /**
     * The first empty slot the item fits, else the first slot it fits, else -1. Example: a ring
     * with slot 9 taken and 11 empty gives 11.
     */
    static int preferred(ItemCatalog.Row row, WorldSession.Snapshot s) {
        int[] allowed = slots(row);
        for (int slot : allowed) if (ItemCatalog.empty(s, slot)) return slot;
        return allowed.length > 0 ? allowed[0] : -1;
    }

    /**
     * "" when the character may wear the item, otherwise the reason. The class need is a class id
     * or base code: its family must match, and a promoted or master code also needs the
     * character to be promoted or a master.
     */
    static String requirements(ItemCatalog.Row row, WorldSession.Snapshot s) {
        if (row == null) return "Eşya bilgisi bulunamadı";
        int level = detail(row, 6), job = detail(row, 7);
        if (s.level < level) return "Bu eşya için seviye " + level + " gerekli";
        if (job != 0 && (PlayerClass.family(job) != PlayerClass.family(s.classId)
                || PlayerClass.promoted(job) && !PlayerClass.promoted(s.classId)
                || PlayerClass.master(job) && !PlayerClass.master(s.classId)))
            return "Bu eşyayı sınıfın kullanamaz";
        return "";
    }

    /**
     * "" when the item may go into equipment slot to, otherwise the reason shown to the player.
     */
    static String blocked(ItemCatalog.Row row, int to, WorldSession.Snapshot s, ItemCatalog catalog) {
        if (row == null) return "Eşya bilgisi bulunamadı";
        if (!slotAllowed(row, to)) return "Bu eşya bu yuvaya takılamaz";
        return requirements(row, s);
    }

    /**
     * The slot whose item leaves when the item goes into to: to itself, or for the hands the
     * other hand when either item is two-handed, as PlayerScene pairs them (attach 3 in slot 6 or
     * 4 in slot 8). Example: a two-handed sword (attach 3) into 6 with a shield in 8 gives 8.
     */
    static int displaced(ItemCatalog.Row row, int to, WorldSession.Snapshot s, ItemCatalog catalog) {
        if (row == null || to != 6 && to != 8) return to;
        int other = to == 6 ? 8 : 6;
        if (ItemCatalog.empty(s, other)) return to;
        ItemCatalog.Row held = catalog.get(s.items[other].id);
        int attach = held == null ? -1 : held.attach;
        boolean apart = to == 6 ? row.attach == 3 || attach == 4 : row.attach == 4 || attach == 3;
        return apart ? other : to;
    }
}
