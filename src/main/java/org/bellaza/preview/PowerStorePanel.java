/*
 * The cash shop window: PowerStore's visible category tabs, the products of the chosen tab with
 * price and currency, both balances and the store's notice. Opening asks for the store data
 * (Actions.storeOpen); a chosen product is bought with Actions.storeBuy in the chosen amount (1 to
 * 28), and every refusal (unknown balance, want of KC or KB, bag space, a purchase in flight) comes
 * from PowerStore's own checks and shows as its notice. window is the open window, null while
 * closed.
 */
package org.bellaza.preview;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.List;
import java.util.Locale;

final class PowerStorePanel implements PanelSheet.Content {
    static final float WIDTH = 430;

    final GameMenus menus;
    Dialog window;
    long category = -1;
    /** The chosen product id, 0 for none. */
    long chosen;
    int amount = 1;

    PowerStorePanel(GameMenus menus) { this.menus = menus; }

    void toggle() {
        if (window != null) { close(); return; }
        menus.close();
        menus.actions.storeOpen();
        PanelSheet sheet = new PanelSheet(menus.activity, menus.hud, "current-power-store", WIDTH, this);
        window = PanelSheet.dock(menus.activity, menus.hud, sheet, WIDTH / 1024,
                closed -> { if (window == closed) window = null; });
    }

    void close() {
        Dialog closing = window;
        window = null;
        if (closing != null) closing.dismiss();
    }

    void dispose() { close(); }

    @Override public void draw(Canvas c, PanelSheet sheet) {
        sheet.frame(c, "POWER UP STORE");
        PowerStore store = menus.session.store;
        List<PowerStore.Category> tabs;
        List<PowerStore.Product> products;
        String notice;
        long kc, kb;
        boolean known;
        synchronized (store) {
            tabs = store.tabs();
            products = store.list(category, "", menus.combat.catalog.items);
            notice = store.notice;
            kc = store.kc;
            kb = store.kb;
            known = store.balanceKnown;
        }
        sheet.text(c, known ? String.format(Locale.ROOT, "KC %,d · KB %,d", kc, kb) : "Bakiye bekleniyor",
                16, 62, 14, 0xffffdf67);
        for (int i = 0; i < tabs.size(); i++) {
            float x = 12 + (i % 4) * 102, y = 72 + (i / 4) * 34;
            sheet.button(c, "tab-" + tabs.get(i).id, tabs.get(i).name, new RectF(x, y, x + 98, y + 30),
                    tabs.get(i).id == category);
        }
        float top = 80 + ((tabs.size() + 3) / 4) * 34;
        int rows = Math.max(1, (int) ((sheet.height - 96 - top) / PanelSheet.ROW));
        sheet.scroll = Math.max(0, Math.min(sheet.scroll, products.size() - rows));
        if (products.isEmpty()) sheet.text(c, "Ürün yok", 16, top + 20, 14, 0xffc3ced8);
        for (int i = 0; i < rows && sheet.scroll + i < products.size(); i++) {
            PowerStore.Product product = products.get(sheet.scroll + i);
            String label = menus.combat.catalog.items.name(product.item)
                    + (product.quantity > 1 ? " ×" + product.quantity : "")
                    + " · " + product.price + " " + product.currency();
            float y = top + i * PanelSheet.ROW;
            sheet.row(c, "product-" + product.id, label, new RectF(12, y, WIDTH - 12, y + PanelSheet.ROW - 3),
                    product.id == chosen);
        }
        float bottom = sheet.height - 50;
        sheet.button(c, "less", "-", new RectF(12, bottom, 52, bottom + 34), false);
        sheet.text(c, "×" + amount, 64, bottom + 23, 16, 0xffffffff);
        sheet.button(c, "more", "+", new RectF(110, bottom, 150, bottom + 34), false);
        sheet.button(c, "buy", "Satın al", new RectF(WIDTH - 142, bottom, WIDTH - 12, bottom + 34), false);
        sheet.text(c, notice, 16, bottom - 10, 12, 0xffe4cd8f);
    }

    @Override public void tap(String control) {
        if (control.equals("close")) close();
        else if (control.equals("less")) amount = Math.max(1, amount - 1);
        else if (control.equals("more")) amount = Math.min(28, amount + 1);
        else if (control.equals("buy")) {
            if (chosen != 0) menus.actions.storeBuy(chosen, amount);
            else menus.session.store.notice = "Önce bir ürün seç";
        } else if (control.startsWith("tab-")) {
            category = Long.parseLong(control.substring(4));
            chosen = 0;
        } else if (control.startsWith("product-")) chosen = Long.parseLong(control.substring(8));
    }
}
