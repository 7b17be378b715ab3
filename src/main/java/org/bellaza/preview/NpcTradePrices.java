/*
 * Prices that one NPC shop asks in place of an item's own price, from
 * live/npc-trade-prices.tsv (selling group, item id, price).
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

final class NpcTradePrices {
    /** Keyed by selling group in the high 32 bits and item id in the low 32. */
    final Map<Long, Long> prices = new HashMap<>();

    NpcTradePrices(CombatCatalog.Source source) throws IOException {
        for (String[] f : CombatCatalog.read(source.open("live/npc-trade-prices.tsv")))
            prices.put(Long.parseLong(f[0]) << 32 | Long.parseLong(f[1]), Long.parseLong(f[2]));
    }

    /** The shop's own price for the item, or fallback when the shop names none. */
    long price(long group, long item, long fallback) {
        return prices.getOrDefault(group << 32 | item, fallback);
    }
}
