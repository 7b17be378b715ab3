/*
 * The number shown on an item. Stackable rows (countable 1, as MerchantState.maxCount has it)
 * show the stack count. Kind 255 rows are single items whose durability counts the uses left
 * (MerchantState keeps them out of its repair rule); they show that durability, and a fresh one,
 * as AutoLoot and TargetHud fill it, has the row's details[5].
 */
package org.bellaza.preview;

final class ItemAmounts {
    private ItemAmounts() {}

    /**
     * Whether the row's durability counts uses.
     */
    static boolean charges(ItemCatalog.Row row) {
        return row != null && row.kind == 255;
    }

    /**
     * The amount a held item stands for: uses left for charge items, the count otherwise, 0
     * for no item. Example: a stack of 150 arrows gives 150.
     */
    static int display(ItemCatalog.Row row, WorldSession.Item item) {
        if (item == null || item.id == 0) return 0;
        return charges(row) ? item.durability : item.count;
    }

    /**
     * The amount shown for an item known only by id and amount (loot, shops): a charge item
     * shows its full uses, anything else the amount.
     */
    static int preview(ItemCatalog.Row row, int amount) {
        if (charges(row) && row.details != null && row.details.length > 5 && row.details[5] > 0)
            return row.details[5];
        return amount;
    }

    /**
     * A number is drawn for stackable or charge items with an amount above 0.
     */
    static boolean showCount(ItemCatalog.Row row, int amount) {
        return row != null && amount > 0 && (row.countable == 1 || charges(row));
    }
}
