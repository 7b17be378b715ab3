/*
 * Holds the client's view of a cash shop: products, categories, two balances and at most one
 * purchase in flight. open asks for store data under prefix 0xE9; accept parses 0xE9 replies of
 * type PRODUCTS, CATEGORIES or a balance type; buy sends a purchase after blocked allows it.
 * pending stays set until a CASH balance arrives or tick clears it after ten seconds. All methods
 * synchronize on the store, revision bumps on every visible change, and notice holds the latest
 * status text while failures also go to info.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

final class PowerStore {
    /**
     * Subtype bytes that follow 0xE9 in requests and replies.
     */
    static final int PRODUCTS = 168, CASH = 169, CATEGORIES = 214;

    static final class Category { final long id; final String name; final boolean visible;
        Category(long i, String n, boolean v) { id = i; name = n; visible = v; } }
    /**
     * A currency of 0 is shown as KC and any other value as KB.
     */
    static final class Product { final long id, item, price; final int category; final long quantity; final int currency;
        Product(long i, long item, long price, int c, long q, int cur) { id = i; this.item = item; this.price = price; category = c; quantity = q; currency = cur; }
        String currency() { return currency == 0 ? "KC" : "KB"; } }

    final WorldCombat.Sender sender; InfoMessages info = InfoMessages.NONE;
    /**
     * pending holds the product id of the purchase in flight, 0 for none; lastBuy starts at -10 so
     * the first buy passes the one-second throttle.
     */
    boolean loaded, categoriesKnown, balanceKnown, requested; long revision, kc, kb; volatile long pending; double pendingAt, lastBuy = -10, requestedAt; String notice = "";
    final LinkedHashMap<Long, Product> products = new LinkedHashMap<>();
    final LinkedHashMap<Long, Category> categories = new LinkedHashMap<>();
    PowerStore(WorldCombat.Sender s) { sender = s; }
    synchronized void open(double now) throws IOException {
        // While a request is unanswered, repeated opens within ten seconds send nothing.
        if (requested && !loaded && now - requestedAt < 10) return;
        requested = true; requestedAt = now; notice = loaded ? "" : "Mağaza bilgileri yükleniyor";
        sender.send(new KoConnection.Writer().u8(0xE9).u8(167).toByteArray());
    }
    synchronized void tick(double now) {
        // Clearing requested lets the next open send a new request.
        if (requested && !loaded && now - requestedAt > 10) { requested = false; notice = "Mağaza yanıtı gelmedi; tekrar açarak deneyebilirsin"; info.fail(notice); }
        // A purchase with no answer after ten seconds is released, so buying is possible again.
        if (pending != 0 && now - pendingAt > 10) {
            pending = 0; notice = "İşlem sonucu bekleniyor; tekrar almadan bakiye ve envanteri kontrol et";
            info.fail(notice);
            revision++;
        }
    }
    /**
     * Returns an empty string when the purchase may go ahead, otherwise the first failing reason
     * in the order checked.
     */
    synchronized String blocked(long id, int quantity, WorldSession.Snapshot player) {
        Product product = products.get(id);
        if (product == null || !loaded || !categoriesKnown) return "Ürün listesi henüz hazır değil";
        Category category = categories.get((long) product.category);
        if (category != null && !category.visible) return "Bu kategori satışa kapalı"; if (pending != 0) return "Önceki alışveriş yanıtı bekleniyor";
        if (!balanceKnown) return "Bakiye henüz gelmedi"; if (player == null || player.hp <= 0) return "Karakterin hayatta olmalı";
        // Quantity must be 1 to 28, and the total price must fit in an unsigned 32-bit value.
        if (quantity < 1 || quantity > 28 || product.price * quantity > 0xFFFFFFFFL) return "Geçersiz miktar";
        long balance = product.currency == 0 ? kc : kb;
        if (balance < product.price * quantity) return "Yetersiz " + product.currency();
        // Counts free slots at indexes 14 to 41 and needs one more than the quantity: buying 3
        // needs 4 free.
        int empty = 0; for (int i = 14; i < 42; i++) if (player.items[i] == null || player.items[i].id == 0) empty++;
        return empty > quantity ? "" : "Envanterde en az " + (quantity + 1) + " boş yuva gerekli";
    }
    synchronized boolean buy(long id, int quantity, WorldSession.Snapshot player, double now) throws IOException {
        String reason = blocked(id, quantity, player); if (!reason.isEmpty()) { notice = reason; info.fail(reason); return false; } if (now - lastBuy < 1) { notice = "Bir saniye bekle"; info.fail(notice); return false; }
        // pending is set before sending and reset if the send throws, so a failed write does not
        // block later buys.
        pending = id; pendingAt = now; lastBuy = now;
        try { sender.send(new KoConnection.Writer().u8(0xE9).u8(PRODUCTS).u8(1).u32(id).u8(quantity).toByteArray()); }
        catch (IOException error) { pending = 0; throw error; }
        notice = "Alışveriş sunucuya gönderildi"; revision++; return true;
    }
    synchronized boolean accept(int opcode, KoConnection.Reader in) throws IOException {
        // The start offset is kept so an unknown subtype can rewind the reader before returning
        // false.
        if (opcode != 0xE9 || in.remaining() < 1) return false; int start = in.offset, type = in.u8();
        if (type == PRODUCTS) {
            // Each row takes 18 bytes, so two products need exactly 36 bytes after the count.
            long count = in.u32(); if (count > 10000 || 18L * count != in.remaining()) throw new IOException("Geçersiz PUS ürün listesi");
            LinkedHashMap<Long, Product> next = new LinkedHashMap<>(); for (int i = 0; i < count; i++) {
                long id = in.u32(), item = in.u32(), price = in.u32(); int c = in.u8(); long q = in.u32(); int cur = in.u8();
                // Zero ids, items or quantities and duplicate ids reject the whole list; rows are
                // collected first, so a failure keeps the old products.
                if (id == 0 || item == 0 || q == 0 || next.containsKey(id)) throw new IOException("Geçersiz PUS ürün satırı");
                next.put(id, new Product(id, item, price, c, q, cur));
            }
            in.end(); products.clear(); products.putAll(next); loaded = true; notice = products.isEmpty() ? "Mağazada ürün bulunmuyor" : ""; revision++; return true;
        }
        if (type == CATEGORIES) {
            long count = in.u32(); if (count > 256) throw new IOException("Geçersiz PUS kategorileri");
            LinkedHashMap<Long, Category> next = new LinkedHashMap<>(); for (int i = 0; i < count; i++) {
                long id = in.u32(); String name = WireNames.display(in.string(255)); boolean visible = in.u8() != 0;
                if (next.containsKey(id)) throw new IOException("Tekrarlanan PUS kategori");
                next.put(id, new Category(id, name, visible));
            }
            // Replaces all categories only after the whole list parsed.
            in.end(); categories.clear(); categories.putAll(next); categoriesKnown = true; revision++; return true;
        }
        if (type == CASH || type == 167 || type == 177) {
            long nextKc = in.u32(), nextKb = in.u32();
            if (type == CASH) in.end(); else in.skip(in.remaining()); // trailing fields are skipped
            // The first balance only sets the baseline; later ones report changes.
            if (balanceKnown) { info.currency(kc, nextKc, "KC"); info.currency(kb, nextKb, "KB"); }
            kc = nextKc; kb = nextKb; balanceKnown = true;
            // Only a CASH reply ends a pending purchase; the other balance types just update the
            // amounts.
            if (type == CASH && pending != 0) { pending = 0; notice = "Sunucu bakiyeyi güncelledi; eşyalar envantere yansır"; }
            revision++; return true;
        }
        in.offset = start; return false;
    }
    /**
     * A negative category means all categories; products in hidden categories are left out, and
     * those whose category is unknown are kept. catalog is used only when the trimmed search is
     * non-empty, matching case-insensitively by substring.
     */
    synchronized List<Product> list(long category, String search, ItemCatalog catalog) {
        List<Product> filtered = new ArrayList<>(); String query = search.toLowerCase(Locale.ROOT).trim();
        for (Product product : products.values()) { Category c = categories.get((long) product.category);
            if (c != null && !c.visible || category >= 0 && product.category != category) continue;
            if (!query.isEmpty() && !catalog.name(product.item).toLowerCase(Locale.ROOT).contains(query)) continue;
            filtered.add(product); }
        return filtered;
    }
    synchronized List<Category> tabs() {
        // The -1 tab matches the negative value that list treats as every category.
        List<Category> result = new ArrayList<>(); result.add(new Category(-1, "Tümü", true));
        for (Category category : categories.values()) if (category.visible) result.add(category);
        return result;
    }
}
