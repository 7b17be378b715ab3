/*
 * The merchant stall window over MerchantState. Idle, it opens a selling or buying stall of the
 * player's own, or visits one of the stalls cached for players in view (the target's first), each
 * listed with the items and prices its preview gave.
 * Preparing a selling stall, a bag item is chosen and added at a price (and count for stacks);
 * a buying stall lists wanted items modelled on bag items. A title and "Pazarı aç" publish it;
 * live, it shows what is left and closes. Visiting, a listed slot is bought from (or sold to, for
 * a buying stall) with the listing's and inventory's revisions as tokens. Every change runs as
 * session commerce work on the io pool; this window only reads the state under the session lock.
 * The window stays wanted across loading covers: update hides it while it may not show and
 * brings it back after.
 */
package org.bellaza.preview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Panel content for the stall window: draw rebuilds the rows and buttons from the merchant state
 * on every call, and each row and button carries a control string that PanelSheet hands back to
 * tap, so the prefixes used in draw ("visit-", "source-", "stall-", "entry-") must match the
 * parsing in tap.
 */
final class MerchantPanel implements PanelSheet.Content {
    /**
     * Sheet width in panel units; show also docks the sheet at WIDTH / 1024 of the screen, so 400
     * gives about 0.39.
     */
    static final float WIDTH = 400;

    final GameMenus menus;
    /**
     * Takes a lambda of (snapshot, state) that does the actual stall change; this panel never
     * changes the merchant state itself, apart from the notice line.
     */
    final Consumer<WorldSession.NpcWork> work;
    /**
     * Non-null while the docked sheet is up; toggle and show decide from this field, not from
     * wanted.
     */
    Dialog window;
    /**
     * The open price, count or title dialog, if any; hide dismisses it with the window, and its
     * dismiss listener sets it back to null.
     */
    AlertDialog prompt;
    /** The user asked for the window; update keeps it shown while allowed. */
    boolean wanted;
    /** The chosen bag slot (preparing) or stall slot (visiting), -1 for none. */
    int chosen = -1;
    String title = "";

    /**
     * Holds no state of its own beyond the fields above; nothing is shown until toggle or update
     * asks for it.
     */
    MerchantPanel(GameMenus menus, Consumer<WorldSession.NpcWork> work) {
        this.menus = menus;
        this.work = work;
    }

    void toggle() {
        if (window != null) {
            wanted = false;
            hide();
        } else {
            wanted = true;
            show();
        }
    }

    /**
     * Closes any open menu page first, so the stall sheet does not dock on top of one.
     */
    void show() {
        if (window != null) return;
        menus.close();
        PanelSheet sheet = new PanelSheet(menus.activity, menus.hud, "current-merchant", WIDTH, this);
        // The closed callback clears window only if it still points at the dialog being closed, so
        // a late close of an older sheet cannot drop the reference to a newer one.
        window = PanelSheet.dock(menus.activity, menus.hud, sheet, WIDTH / 1024,
                closed -> { if (window == closed) window = null; });
    }

    void hide() {
        if (prompt != null) prompt.dismiss();
        prompt = null;
        Dialog closing = window;
        // Cleared before dismiss, so the dock's closed callback finds window no longer equal to
        // the closing dialog and has nothing left to clear.
        window = null;
        if (closing != null) closing.dismiss();
    }

    /**
     * Hiding here leaves wanted as it is, so once visible returns the window reopens by itself,
     * but only while no menu page is open.
     */
    void update(boolean visible) {
        if (!visible) hide();
        else if (wanted && window == null && menus.page == null) show();
    }

    void dispose() {
        wanted = false;
        hide();
    }

    String name(long item) { return menus.combat.catalog.items.name(item); }

    /**
     * Reads phase, notice and stall data inside the session lock and copies them into plain lists,
     * then draws from those lists after the lock is released.
     */
    @Override public void draw(Canvas c, PanelSheet sheet) {
        MerchantState merchant = menus.session.merchant;
        WorldSession.Snapshot s = menus.combat.state;
        List<String[]> rows = new ArrayList<>();
        List<String> buttons = new ArrayList<>();
        String heading, notice;
        synchronized (menus.session) {
            int phase = merchant.phase;
            notice = merchant.notice;
            if (phase == MerchantState.IDLE) {
                heading = "Pazar";
                buttons.add("open-sell");
                buttons.add("open-buy");
                List<Integer> ids = new ArrayList<>(merchant.stalls.keySet());
                // The cast makes this remove(Object), removing the target's id by value; without
                // it the int overload would remove by index. When the target has a cached stall
                // its id moves to the front of the list.
                if (ids.remove((Integer) menus.combat.target)) ids.add(0, menus.combat.target);
                for (int id : ids) {
                    PlayerScene.Player player = TradeState.player(s, id);
                    // Players missing from the snapshot and the player's own stall are left out.
                    if (player == null || id == s.socketId) continue;
                    MerchantState.Stall stall = merchant.stalls.get(id);
                    rows.add(new String[]{"visit-" + id, WireNames.display(player.name) + " · "
                            + (stall.type == 0 ? "satış" : "alış") + " pazarı"});
                    // The previewed items under their stall, with the prices the preview gave.
                    for (int slot = 0; slot < 12; slot++) if (stall.items[slot] != 0)
                        rows.add(new String[]{"visit-" + id + "-" + slot, "   " + (slot + 1) + ". " + name(stall.items[slot])
                                + (stall.priceKnown[slot] ? " · " + price(stall.prices[slot], stall.kc[slot]) : "")});
                }
            } else if (phase == MerchantState.PREPARE) {
                heading = merchant.mode == 0 ? "Satış pazarı hazırlanıyor" : "Alış pazarı hazırlanıyor";
                entries(merchant, rows, "entry-");
                // Bag slots 14 to 41 are offered as sources, but only filled ones that
                // MerchantState.transferable accepts.
                for (int slot = 14; slot < 42; slot++) {
                    WorldSession.Item item = s.items[slot];
                    if (item == null || item.id == 0) continue;
                    ItemCatalog.Row row = menus.combat.catalog.items.get(item.id);
                    if (!MerchantState.transferable(item, row)) continue;
                    rows.add(new String[]{"source-" + slot, (chosen == slot ? "▶ " : "Çanta · ")
                            + name(item.id) + (item.count > 1 ? " ×" + item.count : "")});
                }
                buttons.add("add");
                buttons.add("title");
                buttons.add("publish");
                buttons.add("close-stall");
            } else if (phase == MerchantState.LIVE) {
                heading = (merchant.mode == 0 ? "Satış" : "Alış") + " pazarı açık";
                entries(merchant, rows, "entry-");
                buttons.add("close-stall");
            } else if (phase == MerchantState.SHOP) {
                heading = WireNames.display(merchant.name) + " · " + (merchant.mode == 0 ? "satış" : "alış") + " pazarı";
                entries(merchant, rows, "stall-");
                buttons.add(merchant.mode == 0 ? "buy" : "sell");
                buttons.add("close-stall");
            } else {
                heading = "Pazar yanıtı bekleniyor";
                buttons.add("close-stall");
            }
        }
        sheet.frame(c, "MERCHANT");
        sheet.text(c, heading, 16, 62, 15, 0xffedcf88);
        sheet.text(c, String.format(Locale.ROOT, "Noah %,d", s.gold), WIDTH - 130, 62, 13, 0xffffdf67);
        // How many rows fit between the heading and the buttons, never fewer than one, so the list
        // keeps at least one row on a short sheet.
        int visible = Math.max(1, (int) ((sheet.height - 140) / PanelSheet.ROW));
        // Keeps scroll within 0..rows-visible; with 3 rows and 5 visible, min gives -2 and max
        // lifts it to 0.
        sheet.scroll = Math.max(0, Math.min(sheet.scroll, rows.size() - visible));
        if (rows.isEmpty()) sheet.text(c, "Yakında açık pazar yok", 16, 96, 13, 0xffc3ced8);
        for (int i = 0; i < visible && sheet.scroll + i < rows.size(); i++) {
            String[] row = rows.get(sheet.scroll + i);
            float y = 76 + i * PanelSheet.ROW;
            // Highlights the chosen bag slot or stall slot; chosen is -1 when nothing is picked,
            // and no row id ends in -1.
            boolean selected = row[0].equals("source-" + chosen) || row[0].equals("stall-" + chosen);
            sheet.row(c, row[0], row[1], new RectF(12, y, WIDTH - 12, y + PanelSheet.ROW - 3), selected);
        }
        // Buttons share the width less 12 px margins and 6 px gaps: four buttons get (400 - 24 -
        // 18) / 4 = 89.5 each, starting 95.5 apart.
        float bottom = sheet.height - 50, w = (WIDTH - 24 - 6 * (buttons.size() - 1)) / Math.max(1, buttons.size());
        for (int i = 0; i < buttons.size(); i++) {
            float x = 12 + i * (w + 6);
            sheet.button(c, buttons.get(i), label(buttons.get(i)), new RectF(x, bottom, x + w, bottom + 34), false);
        }
        sheet.text(c, notice, 16, bottom - 10, 12, 0xffe4cd8f);
    }

    /**
     * Any control not listed, such as close-stall, is labelled "Kapat".
     */
    static String label(String control) {
        switch (control) {
            case "open-sell": return "Satış pazarı kur";
            case "open-buy": return "Alış pazarı kur";
            case "add": return "Ekle";
            case "title": return "Başlık";
            case "publish": return "Pazarı aç";
            case "buy": return "Satın al";
            case "sell": return "Sat";
            default: return "Kapat";
        }
    }

    /** One row per filled stall slot, with its unit price. */
    void entries(MerchantState merchant, List<String[]> rows, String prefix) {
        // Walks the twelve stall slots of the current listing and skips empty ones; the prefix
        // decides whether a tap removes the entry (entry-) or picks it (stall-).
        for (int slot = 0; slot < 12; slot++) {
            MerchantState.Entry entry = merchant.entries[slot];
            if (entry.item.id == 0) continue;
            rows.add(new String[]{prefix + slot, (slot + 1) + ". " + name(entry.item.id)
                    + " ×" + entry.item.count + " · " + price(entry.price, entry.kc)});
        }
    }

    /** A unit price with its currency. */
    static String price(long amount, boolean kc) {
        // Digits are grouped with commas under Locale.ROOT, so 1234567 with kc false gives
        // "1,234,567 Noah".
        return String.format(Locale.ROOT, "%,d", amount) + (kc ? " KC" : " Noah");
    }

    @Override public void tap(String control) {
        if (control.equals("close")) {
            wanted = false;
            hide();
        } else if (control.equals("open-sell") || control.equals("open-buy")) {
            int type = control.equals("open-sell") ? 0 : 1;
            chosen = -1;
            work.accept((snapshot, state) -> state.merchant.open(snapshot, type, WorldCombat.time()));
        } else if (control.startsWith("visit-")) {
            // Takes the part before any further dash, so both "visit-12" and the item row
            // "visit-12-3" visit player 12.
            int peer = Integer.parseInt(control.substring(6).split("-")[0]);
            chosen = -1;
            work.accept((snapshot, state) -> state.merchant.look(snapshot, peer, WorldCombat.time()));
        } else if (control.startsWith("source-") || control.startsWith("stall-")) {
            int slot = Integer.parseInt(control.substring(control.indexOf('-') + 1));
            // Tapping the chosen slot again clears the choice; the slot number is shared between
            // bag slots (preparing) and stall slots (visiting).
            chosen = chosen == slot ? -1 : slot;
        } else if (control.startsWith("entry-")) {
            int slot = Integer.parseInt(control.substring(6));
            work.accept((snapshot, state) -> state.merchant.remove(slot, WorldCombat.time()));
        } else if (control.equals("add")) add();
        else if (control.equals("title")) askTitle();
        else if (control.equals("publish")) {
            int expected;
            // The listing revision is read under the lock at tap time and the title is captured
            // now, so publish works with what the user saw, not with later changes.
            synchronized (menus.session) { expected = menus.session.merchant.revision; }
            String text = title;
            work.accept((snapshot, state) -> state.merchant.publish(snapshot, text, expected, WorldCombat.time()));
        } else if (control.equals("buy") || control.equals("sell")) trade();
        else if (control.equals("close-stall")) {
            chosen = -1;
            work.accept((snapshot, state) -> state.merchant.close(WorldCombat.time()));
        }
    }

    /** Asks the unit price and count for the chosen bag item, then adds or wants it. */
    void add() {
        // A chosen value under 14 is not a bag slot, so -1 (nothing chosen) also ends with the
        // notice.
        int source = chosen;
        WorldSession.Item item = source < 14 ? null : menus.combat.state.items[source];
        if (item == null || item.id == 0) {
            menus.session.merchant.notice = "Önce çantadan bir eşya seç";
            return;
        }
        // The inventory revision, item id and catalog are captured before the dialog opens; the
        // work runs later with these values, not with what the inventory holds by then.
        int revision = menus.combat.state.inventoryRevision;
        ItemCatalog catalog = menus.combat.catalog.items;
        int most = MerchantState.maxCount(item, catalog.get(item.id));
        long id = item.id;
        numbers(name(id), most, (price, count) -> {
            chosen = -1;
            work.accept((snapshot, state) -> {
                MerchantState merchant = state.merchant;
                int slot = merchant.free();
                // The free stall slot is looked up inside the work against the state passed to it;
                // mode 0 adds a bag item for sale, any other mode lists the item as wanted.
                if (slot < 0) merchant.fail("Pazarda boş yuva yok");
                else if (merchant.mode == 0)
                    merchant.add(snapshot, source, slot, count, price, false, revision, catalog, WorldCombat.time());
                else merchant.want(catalog, id, count, price, slot, merchant.revision);
            });
        });
    }

    /** Buys from or sells to the chosen slot of the visited stall. */
    void trade() {
        int slot = chosen;
        MerchantState.Entry entry;
        int revision;
        synchronized (menus.session) {
            MerchantState merchant = menus.session.merchant;
            // Entry and listing revision are read together under the lock so the revision matches
            // the entry that was checked.
            entry = slot < 0 ? null : merchant.entries[slot];
            revision = merchant.revision;
        }
        if (entry == null || entry.item.id == 0) {
            menus.session.merchant.notice = "Önce pazardan bir eşya seç";
            return;
        }
        int inventory = menus.combat.state.inventoryRevision;
        ItemCatalog catalog = menus.combat.catalog.items;
        // The count offered is capped by both the listing's count and maxCount; for a listing of 3
        // with a maxCount of 10 the prompt offers at most 3.
        int most = Math.min(entry.item.count, MerchantState.maxCount(entry.item, catalog.get(entry.item.id)));
        // The price argument is ignored: transact gets only slot, count and the two revisions.
        Counted run = (price, count) -> work.accept((snapshot, state) ->
                state.merchant.transact(snapshot, slot, count, revision, inventory, catalog, WorldCombat.time()));
        // A single item skips the prompt and trades one at once; otherwise the negative most makes
        // numbers ask only the count.
        if (most <= 1) run.accept(entry.price, 1);
        else numbers(name(entry.item.id), -most, run);
    }

    interface Counted { void accept(long price, int count); }

    /**
     * A price and count prompt; a negative most asks only the count (price 0). A count above 1 is
     * asked only for stacks.
     */
    void numbers(String item, int most, Counted done) {
        LinearLayout fields = new LinearLayout(menus.activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        EditText price = new EditText(menus.activity), count = new EditText(menus.activity);
        price.setInputType(InputType.TYPE_CLASS_NUMBER);
        price.setHint("Birim fiyat (Noah)");
        count.setInputType(InputType.TYPE_CLASS_NUMBER);
        count.setHint("Adet (en fazla " + Math.abs(most) + ")");
        count.setText("1");
        if (most > 0) fields.addView(price);
        if (Math.abs(most) > 1) fields.addView(count);
        prompt = new AlertDialog.Builder(menus.activity).setTitle(item).setView(fields)
                .setNegativeButton("Vazgeç", null)
                .setPositiveButton("Tamam", (d, which) -> {
                    try {
                        // Both numbers are trimmed and parsed when Tamam is tapped; a blank or
                        // non-numeric field ends in the notice and done is not called.
                        long value = most > 0 ? Long.parseLong(price.getText().toString().trim()) : 0;
                        int amount = Integer.parseInt(count.getText().toString().trim());
                        done.accept(value, amount);
                    } catch (NumberFormatException invalid) {
                        menus.session.merchant.notice = "Geçerli bir sayı gir";
                    }
                }).create();
        prompt.setOnDismissListener(d -> prompt = null);
        prompt.show();
    }

    /**
     * The title is kept only in this panel and is sent with the next publish; Vazgeç leaves the
     * old title unchanged.
     */
    void askTitle() {
        EditText field = new EditText(menus.activity);
        field.setSingleLine(true);
        field.setText(title);
        field.setHint("Pazar başlığı");
        prompt = new AlertDialog.Builder(menus.activity).setTitle("Pazar başlığı").setView(field)
                .setNegativeButton("Vazgeç", null)
                .setPositiveButton("Tamam", (d, which) -> title = field.getText().toString().trim())
                .create();
        prompt.setOnDismissListener(d -> prompt = null);
        prompt.show();
    }
}
