/*
 * Writes the player-facing information lines of a session into its GameLog, on channel 0 (the
 * log's info category): results of requests, system lines, currency, experience and item gains
 * and losses. Item names come from the catalog the supplier returns at the time of the call, so a
 * catalog loaded later is used at once. NONE writes nowhere and is what sub-states hold until the
 * session hands them its shared instance.
 */
package org.bellaza.preview;

import java.util.Locale;
import java.util.function.Supplier;

/** Player-facing info lines of one session, written through its GameLog. */
final class InfoMessages {
    static final int SUCCESS = 0xff80ff80, FAIL = 0xffff5555, SYSTEM = 0, GAIN = 0xffffd866, LOSS = 0xffff9f6b;
    static final InfoMessages NONE = new InfoMessages(null, () -> null);

    final GameLog log;
    final Supplier<ItemCatalog> catalog;

    InfoMessages(GameLog log, Supplier<ItemCatalog> catalog) { this.log = log; this.catalog = catalog; }

    /** Blank text is dropped by the log itself. */
    void add(String text, int color) { if (log != null) log.add(0, text, color); }
    void success(String text) { add(text, SUCCESS); }
    void fail(String text) { add(text, FAIL); }
    void system(String text) { add(text, SYSTEM); }

    /** The catalog's name for the item, or "Eşya #id" while the catalog or its row is missing. */
    String name(long id) {
        ItemCatalog items = catalog.get();
        ItemCatalog.Row row = items == null ? null : items.get(id);
        return row == null || row.name == null || row.name.isEmpty() ? "Eşya #" + id : row.name;
    }

    /** One line for a changed balance, e.g. 100 → 250 Noah gives "+150 Noah (250)"; no change writes nothing. */
    void currency(long before, long after, String unit) {
        if (before == after) return;
        add(String.format(Locale.ROOT, "%+,d %s (%,d)", after - before, unit, after), after > before ? GAIN : LOSS);
    }
    /** Experience change as a signed amount; zero writes nothing. */
    void experience(long delta) {
        if (delta != 0) add(String.format(Locale.ROOT, "%+,d deneyim", delta), delta > 0 ? GAIN : LOSS);
    }
    /** Callers pass every difference; only positive counts make a line. */
    void received(long id, long count) { if (count > 0) add(name(id) + " x" + count + " alındı", GAIN); }
    void removed(long id, long count) { if (count > 0) add(name(id) + " x" + count + " gitti", LOSS); }

    /** Reason codes of a refused NPC trade (0x21 result 0). */
    static String tradeError(int reason) {
        return switch (reason) {
            case 1 -> "Yeterli Noah yok";
            case 2 -> "Çantada yer yok";
            case 3 -> "Taşıma ağırlığı aşılıyor";
            case 4 -> "Bu NPC bu eşyayı alıp satmıyor";
            case 5 -> "NPC'ye çok uzaksın";
            default -> "bilinmeyen neden";
        };
    }
}
