/*
 * The item table, live/items.tsv, keyed by item id. Columns: id, kind, attach, icon, skill,
 * countable, server item (1 or 0), use duration, then the fourteen details and the name. The
 * details are, in order: attack delay (hundredths of a second, 0 for anything not a weapon),
 * reach (tenths), damage, weight, stance (the battle pose group), durability, required level,
 * required class family (0 any), required race (0 any), and the required strength, health,
 * dexterity, intelligence and magic power, in the order of the snapshot's stats.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

final class ItemCatalog {
    static final class Row {
        final long id;
        /**
         * kind is the item kind (weapon kinds, 60 shield, 255 no durability); attach the slot
         * code (3 and 4 take both hands, 100 and above cosmetic); skill the skill used from the
         * bar, 0 for none; countable 0 single, 1 stacks, 2 charges.
         */
        final int kind, attach, icon, skill, countable, useDuration;
        /** Known to the game server, so it can be traded and sold. */
        final boolean serverItem;
        final int[] details = new int[14];
        final String name;

        Row(String[] f) {
            id = Long.parseLong(f[0]);
            kind = Integer.parseInt(f[1]);
            attach = Integer.parseInt(f[2]);
            icon = Integer.parseInt(f[3]);
            skill = Integer.parseInt(f[4]);
            countable = Integer.parseInt(f[5]);
            serverItem = f[6].equals("1");
            useDuration = Integer.parseInt(f[7]);
            for (int i = 0; i < details.length; i++) details[i] = Integer.parseInt(f[8 + i]);
            name = f[8 + details.length];
        }
    }

    final Map<Long, Row> rows = new HashMap<>();

    ItemCatalog(CombatCatalog.Source source) throws IOException {
        for (String[] f : CombatCatalog.read(source.open("live/items.tsv"))) {
            Row row = new Row(f);
            rows.put(row.id, row);
        }
    }

    /** Null for ids not in the table. */
    Row get(long id) { return rows.get(id); }

    String name(long id) {
        Row row = rows.get(id);
        return row != null ? row.name : "Eşya #" + id;
    }

    /** A slot is empty when it holds no item or an item of id 0. */
    static boolean empty(WorldSession.Snapshot state, int slot) {
        WorldSession.Item item = state.items[slot];
        return item == null || item.id == 0;
    }
}
