/*
 * Builds NPC lookup tables from catalog.json: each NPC's type and selling group, shop slot lists
 * per selling group, and item prices by number. It also loads trade prices and the quest menu and
 * talk texts. role() and service() classify an NPC, text() resolves option strings with a
 * fallback, and shop() returns a group's product list.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NpcCatalog {
    final Set<Integer> questNpcs = new HashSet<>();
    /**
     * Value is { byType, iSellingGroup } for an sSid.
     */
    final Map<Integer, int[]> roles = new HashMap<>();
    final Map<Long, List<Product>> shops = new HashMap<>();
    final Map<Long, Price> prices = new HashMap<>();
    final NpcTradePrices trades;
    final JSONObject menu;
    final JSONObject talk;

    NpcCatalog(NpcUiSource source) {
        // Trade prices read through PatchAssets. Failure aborts construction with an unchecked
        // exception.
        try { trades = new NpcTradePrices(path -> PatchAssets.open(source.context, path)); }
        catch (IOException ex) {
            throw new IllegalStateException("NPC trade prices", ex);
        }
        JSONObject document = source.json("catalog.json");
        JSONArray npcs = document.optJSONArray("npcs");
        for (int index = 0; index < npcs.length(); index++) {
            JSONObject npc = npcs.optJSONObject(index);
            roles.put(npc.optInt("sSid"), new int[] {
                    npc.optInt("byType"), npc.optInt("iSellingGroup")
            });
        }
        JSONArray shopArray = document.optJSONArray("shops");
        Map<Long, Integer> pages = new HashMap<>();
        for (int index = 0; index < shopArray.length(); index++) {
            JSONObject shop = shopArray.optJSONObject(index);
            long key = shop.optLong("iSellingGroup");
            List<Product> page = shops.computeIfAbsent(
                    key, ignored -> new ArrayList<>());
            int line = pages.getOrDefault(key, 0);
            pages.put(key, line + 1);
            for (int slot = 1; slot <= 24; slot++) {
                // A missing ItemN reads as 0, meaning an empty slot.
                long item = shop.optLong("Item" + slot);
                page.add(new Product(item, Math.min(11, line), slot - 1));
            }
        }
        // Drop trailing blocks of 24 empty slots.
        for (List<Product> page : shops.values()) {
            // Only trailing empty blocks go, so empty blocks earlier in the list keep later slots
            // in place.
            while (page.size() >= 24
                    && page.subList(page.size() - 24, page.size())
                    .stream().noneMatch(it -> it.id != 0)) {
                page.subList(page.size() - 24, page.size()).clear();
            }
        }
        JSONArray priceArray = document.optJSONArray("prices");
        for (int index = 0; index < priceArray.length(); index++) {
            JSONObject value = priceArray.optJSONObject(index);
            Price price = new Price();
            price.buy = value.optLong("BuyPrice");
            price.np = value.optLong("NPPrice");
            price.sell = value.optInt("SellPrice");
            price.countable = value.optInt("Countable");
            price.durability = value.optInt("Duration");
            prices.put(value.optLong("Num"), price);
        }
        menu = source.json("quest_menu.json");
        talk = source.json("quest_talk.json");
    }

    int role(int npcId) {
        int[] value = roles.get(npcId);
        // Unknown NPCs get role 0, which is not a service role.
        return value == null ? 0 : value[0];
    }

    boolean service(int npcId) {
        // Ids in questNpcs always count as service NPCs, whatever their role.
        if (questNpcs.contains(npcId)) return true;
        return switch (role(npcId)) {
            case 21, 22, 23, 24, 25, 26, 29, 31, 32, 33, 34, 35, 36, 37,
                    38, 39, 40, 42, 46, 47, 64, 71, 72, 76, 77, 78, 79,
                    80, 100, 118, 123, 124, 125, 127, 129, 130, 131, 135,
                    137, 141, 143, 144, 145, 149, 153, 162, 170, 174,
                    219, 220, 222, 223 -> true;
            default -> false;
        };
    }

    String text(int id, boolean quest) {
        if (id <= 0) return "";
        // The preferred table is tried first, then the other one. Example: a missing id 12 gives
        // "Seçenek #12".
        JSONObject main = quest ? talk : menu; JSONObject alt = quest ? menu : talk;
        String value = main.optString(Integer.toString(id), "");
        if (value.isEmpty()) value = alt.optString(Integer.toString(id), "");
        return value.isEmpty() ? "Seçenek #" + id : value.replace("<selfname>",
                "sen").replace('\\', ' ');
    }

    List<Product> shop(long group) {
        List<Product> products = shops.get(group);
        // The stored list itself is returned. Unknown groups get an empty list that cannot be
        // changed.
        return products == null ? Collections.emptyList() : products;
    }

    static final class Price {
        long buy, np; int sell, countable, durability;
        long cost(boolean useNpPrice) { return useNpPrice ? np : buy; }
    }

    static final class Product {
        long id; int line, index;
        Product(long value, int shopLine, int slot) { id = value; line = shopLine; index = slot; }
    }
}
