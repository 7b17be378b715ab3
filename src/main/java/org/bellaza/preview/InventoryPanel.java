/*
 * The inventory page's content (GameMenus kind 3), in the Page's logical units: the main column
 * is 328 wide at the right edge with the fourteen equipment slots (0 to 13) above the 28 bag slots
 * (14 to 41), the Noah line and the trash; the foldout, 210 wide at the left once the window is
 * widened through GameMenus.resizeInventory, holds the cosmetic slots (42 to 53) and the open Magic
 * Bags (54 to 89). draw records every slot's rectangle in page.slots, where the Page's drag and
 * drop finds them; the Page moves items, drops them on the bar and hands drops on the trash to
 * confirmTrash, which asks before Actions.remove; the VIP button opens the remote VIP storage.
 * A tap selects a slot: its details box offers use or equip, taking it off, the exchange panel
 * and deletion. The exchange panel shows the RightExchange offer for the selected item.
 */
package org.bellaza.preview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class InventoryPanel {
    static final float MAIN = 328, FOLD = 210;
    static final String[] EQUIPMENT = {"Küpe", "Kask", "Küpe", "Kolye", "Zırh", "Pelerin", "Sağ el",
            "Kemer", "Sol el", "Yüzük", "Bacak", "Yüzük", "Eldiven", "Bot"};

    final GameMenus.Page page;
    final GameMenus menus;
    final Exchange exchangePanel = new Exchange();
    /** Trash drop area, in page units; placed by draw. */
    final RectF trash = new RectF();
    /** The selected slot, -1 for none. */
    int selected = -1;
    /** True while the foldout slides in; the Page then redraws every 33 ms. */
    boolean animated;
    boolean foldout;
    long foldAt;
    /** A gesture that began on this panel's own controls (details box, exchange, foldout tab). */
    boolean ownPress;
    float pressX, pressY;
    AlertDialog trashDialog;

    InventoryPanel(GameMenus.Page page, GameMenus menus) {
        this.page = page;
        this.menus = menus;
    }

    float left() { return page.width - MAIN; }

    RectF foldButton() { return new RectF(left() + 8, 8, left() + 44, 36); }

    RectF equipmentSlot(int slot) {
        float x = left() + 95 + (slot % 3) * 48, y = 46 + (slot / 3) * 48;
        return new RectF(x, y, x + 42, y + 42);
    }

    RectF bagSlot(int slot) {
        int index = slot - 14;
        float x = left() + 12 + (index % 7) * 44, y = 296 + (index / 7) * 44;
        return new RectF(x, y, x + 40, y + 40);
    }

    /** Cosmetic slots 42 to 53, then storage 54 to 89, six to a row. */
    RectF foldSlot(int slot) {
        int index = slot - 42, row = index / 6 + (slot >= 54 ? 1 : 0);
        float shift = (1 - foldProgress()) * FOLD;
        float x = 8 + (index % 6) * 33 - shift, y = 60 + row * 33 + (slot >= 54 ? 8 : 0);
        return new RectF(x, y, x + 30, y + 30);
    }

    float foldProgress() { return Math.min(1f, (SystemClock.uptimeMillis() - foldAt) / 180f); }

    /** Opens the VIP storage from anywhere (Actions.vipBank). */
    RectF vipButton() { return new RectF(page.width - 118, 478, page.width - 70, 516); }

    RectF details() { return new RectF(left() + 8, 292, page.width - 8, 472); }

    RectF detailButton(int index) {
        float w = (MAIN - 40) / 4, x = left() + 12 + index * (w + 5.33f);
        return new RectF(x, 432, x + w, 464);
    }

    boolean closeHit(float x, float y) { return new RectF(page.width - 44, 0, page.width, 44).contains(x, y); }

    void draw(Canvas c, WorldSession.Snapshot s) {
        CombatHud hud = menus.hud;
        page.slots.clear();
        hud.skin.panel(c, new RectF(left() + 1, 2, page.width - 2, page.height - 2), "INVENTORY");
        hud.button(c, "×", page.width - 35, 7, 28, 29, false);
        RectF fold = foldButton();
        hud.button(c, foldout ? "›" : "‹", fold.left, fold.top, fold.width(), fold.height(), foldout);
        int hover = page.moved && page.dragging >= 0 ? page.slotAt(page.dragX, page.dragY) : -1;
        for (int slot = 0; slot < 42; slot++) {
            RectF r = slot < 14 ? equipmentSlot(slot) : bagSlot(slot);
            slot(c, s, slot, r, hover, slot < 14 ? EQUIPMENT[slot] : "");
        }
        if (foldout) drawFoldout(c, s, hover);
        page.text(c, String.format(Locale.ROOT, "Noah %,d", s.gold), left() + 16, 492, 14, 0xffffdf67);
        page.text(c, "Ağırlık " + s.weight + " / " + s.maxWeight, left() + 16, 512, 11, 0xffb9a67b);
        trash.set(page.width - 64, 478, page.width - 12, 516);
        boolean overTrash = page.moved && page.dragging >= 0 && trash.contains(page.dragX, page.dragY);
        hud.button(c, "Sil", trash.left, trash.top, trash.width(), trash.height(), overTrash);
        RectF vip = vipButton();
        hud.button(c, "VIP", vip.left, vip.top, vip.width(), vip.height(), false);
        if (selected >= 0) drawDetails(c, s);
        if (exchangePanel.open) exchangePanel.draw(c, s);
        page.text(c, menus.session.notice, left() + 12, 288, 11, 0xffe4cd8f);
    }

    void slot(Canvas c, WorldSession.Snapshot s, int slot, RectF r, int hover, String label) {
        CombatHud hud = menus.hud;
        page.slots.put(slot, r);
        WorldSession.Item item = s.items[slot];
        boolean marked = slot == selected || slot == hover;
        if (marked) hud.box(c, r.left - 2, r.top - 2, r.width() + 4, r.height() + 4, 0xffffdf67);
        if (item == null || item.id == 0) {
            hud.box(c, r.left, r.top, r.width(), r.height(), 0xff101a24);
            if (!label.isEmpty()) page.text(c, label, r.left + 3, r.centerY() + 4, 9, 0xff5f6f7f);
        } else hud.item(c, item, r);
    }

    void drawFoldout(Canvas c, WorldSession.Snapshot s, int hover) {
        float p = foldProgress();
        animated = p < 1;
        float shift = (1 - p) * FOLD;
        menus.hud.skin.panel(c, new RectF(1 - shift, 2, FOLD - 1 - shift, page.height - 2), "");
        page.text(c, "Kozmetik", 12 - shift, 50, 13, 0xffedcf88);
        for (int slot = 42; slot < 54; slot++) slot(c, s, slot, foldSlot(slot), hover, "");
        page.text(c, "Magic Bag", 12 - shift, 158, 13, 0xffedcf88);
        for (int bag = 0; bag < 3; bag++) {
            boolean open = InventorySlots.bagOpen(s, bag);
            for (int i = 0; i < 12; i++) {
                int slot = 54 + bag * 12 + i;
                RectF r = foldSlot(slot);
                if (open) slot(c, s, slot, r, hover, "");
                else menus.hud.box(c, r.left, r.top, r.width(), r.height(), 0xff05080b);
            }
        }
    }

    String[] detailLabels(WorldSession.Snapshot s) {
        boolean worn = !InventorySlots.bag(selected);
        boolean exchangeable;
        synchronized (menus.session) { exchangeable = menus.session.exchange.exchangeable.contains(s.items[selected].id); }
        return new String[]{worn ? "Çıkar" : "Kullan", worn || !exchangeable ? "" : "Takas", "Sil", "Kapat"};
    }

    void drawDetails(Canvas c, WorldSession.Snapshot s) {
        CombatHud hud = menus.hud;
        WorldSession.Item item = s.items[selected];
        if (item == null || item.id == 0) { selected = -1; return; }
        RectF box = details();
        hud.box(c, box.left, box.top, box.width(), box.height(), 0xf0140c0a);
        ItemCatalog catalog = menus.combat.catalog.items;
        ItemCatalog.Row row = catalog.get(item.id);
        hud.item(c, item, new RectF(box.left + 8, box.top + 8, box.left + 52, box.top + 52));
        page.text(c, catalog.name(item.id), box.left + 62, box.top + 26, 15, 0xffffffff);
        page.text(c, "Adet " + hud.itemCount(item) + (row != null && row.useDuration > 1
                ? " · Dayanıklılık " + item.durability + "/" + row.useDuration : ""),
                box.left + 62, box.top + 46, 12, 0xffb9a67b);
        String requirement = row == null ? "" : EquipmentRules.requirements(row, s);
        if (!requirement.isEmpty())
            page.wrap(c, requirement, box.left + 8, box.top + 80, box.width() - 16, 12);
        String[] labels = detailLabels(s);
        for (int i = 0; i < labels.length; i++) {
            RectF r = detailButton(i);
            if (!labels[i].isEmpty()) hud.button(c, labels[i], r.left, r.top, r.width(), r.height(), false);
        }
    }

    void select(int slot) {
        WorldSession.Item item = menus.combat.state.items[slot];
        selected = item == null || item.id == 0 || slot == selected ? -1 : slot;
        exchangePanel.close();
    }

    /**
     * Takes gestures that start on the foldout tab, the open details box or the exchange panel,
     * and acts on their release; everything else goes on to the Page's drag handling.
     */
    boolean pointer(MotionEvent event, float x, float y) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            ownPress = foldButton().contains(x, y) || vipButton().contains(x, y)
                    || selected >= 0 && details().contains(x, y)
                    || exchangePanel.open && exchangePanel.box().contains(x, y);
            pressX = x;
            pressY = y;
            return ownPress;
        }
        if (!ownPress) return false;
        if (action == MotionEvent.ACTION_UP) {
            ownPress = false;
            if (Math.abs(x - pressX) + Math.abs(y - pressY) <= 12) tap(x, y);
            page.invalidate();
        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN)
            ownPress = false;
        return true;
    }

    void tap(float x, float y) {
        if (exchangePanel.open && exchangePanel.box().contains(x, y)) {
            exchangePanel.tap(x, y);
            return;
        }
        if (foldButton().contains(x, y)) {
            menus.resizeInventory(!foldout);
            return;
        }
        if (vipButton().contains(x, y)) {
            menus.close();
            menus.actions.vipBank();
            return;
        }
        int button = -1;
        for (int i = 0; i < 4; i++) if (detailButton(i).contains(x, y)) button = i;
        if (button < 0 || selected < 0) return;
        int slot = selected;
        WorldSession.Item item;
        int revision, free = -1;
        String[] labels;
        synchronized (menus.combat) {
            WorldSession.Snapshot s = menus.combat.state;
            item = s.items[slot];
            revision = s.inventoryRevision;
            for (int i = 14; i < 42 && free < 0; i++) if (ItemCatalog.empty(s, i)) free = i;
            labels = item == null || item.id == 0 ? null : detailLabels(s);
        }
        if (item == null || item.id == 0) { selected = -1; return; }
        if (button == 0) {
            if (!InventorySlots.bag(slot)) {
                if (free < 0) menus.session.notice = "Çantada boş yuva yok";
                else menus.actions.move(slot, free);
            } else menus.actions.use(item.id);
            selected = -1;
        } else if (button == 1) {
            // Only where drawDetails shows the exchange button.
            if (!labels[1].isEmpty()) exchangePanel.show(slot, item.id);
        } else if (button == 2) confirmTrash(slot, revision);
        else selected = -1;
    }

    /**
     * A release the panel keeps for itself: with a selection, a tap off every slot clears it; a
     * drag that began on the title bar does nothing.
     */
    boolean touch(float x, float y, boolean moved, float downY) {
        if (moved) return downY < 44;
        if (selected >= 0 && page.slotAt(x, y) < 0) {
            selected = -1;
            return true;
        }
        return false;
    }

    /** Asks before deleting; the item, count and inventory revision must still match when sent. */
    void confirmTrash(int source, int revision) {
        if (trashDialog != null) return;
        WorldSession.Item item;
        synchronized (menus.combat) { item = menus.combat.state.items[source]; }
        if (item == null || item.id == 0) return;
        long id = item.id;
        int count = item.count;
        String name = menus.combat.catalog.items.name(id);
        trashDialog = new AlertDialog.Builder(menus.activity).setTitle("Eşyayı sil")
                .setMessage(name + (count > 1 ? " ×" + count : "")
                        + " kalıcı olarak silinecek. Emin misin?")
                .setNegativeButton("Vazgeç", null)
                .setPositiveButton("Sil", (d, which) -> {
                    selected = -1;
                    menus.actions.remove(source, id, count, revision);
                }).create();
        trashDialog.setOnDismissListener(d -> trashDialog = null);
        trashDialog.show();
    }

    /** Widens or narrows the window by the foldout's width; the Page remeasures on the redraw. */
    void showFoldout(boolean shown) {
        if (foldout != shown) {
            foldout = shown;
            foldAt = SystemClock.uptimeMillis();
            animated = shown;
        }
        Dialog dialog = menus.dialog;
        Window window = dialog == null ? null : dialog.getWindow();
        if (window == null) return;
        int screen = menus.activity.getResources().getDisplayMetrics().widthPixels;
        window.setLayout(Math.round(screen * (MAIN + (shown ? FOLD : 0)) / 1024f),
                window.getAttributes().height);
    }

    void close() {
        if (trashDialog != null) trashDialog.dismiss();
        trashDialog = null;
        exchangePanel.close();
        selected = -1;
        ownPress = false;
        menus.hud.inventoryDrag(0, 0, 0);
    }

    /**
     * The right-click exchange of one bag item (SessionUiState.exchange): opening asks what the
     * item turns into (Actions.rightView); a chosen reward is taken for one of the item
     * (Actions.rightExchange). The quote, the wait and refusals come from RightExchange.
     */
    final class Exchange {
        boolean open;
        int slot = -1;
        long item;
        /** The chosen reward id, 0 for none. */
        long reward;

        RectF box() { return new RectF(left() + 8, 46, page.width - 8, 282); }

        RectF rewardRow(int index) { return new RectF(box().left + 8, 78 + index * 30, box().right - 8, 105 + index * 30); }

        RectF action(boolean take) {
            RectF box = box();
            return take ? new RectF(box.left + 8, box.bottom - 42, box.centerX() - 4, box.bottom - 8)
                    : new RectF(box.centerX() + 4, box.bottom - 42, box.right - 8, box.bottom - 8);
        }

        void show(int slot, long item) {
            WorldSession.Item held = menus.combat.state.items[slot];
            if (!InventorySlots.bag(slot) || held == null || held.id != item) return;
            this.slot = slot;
            this.item = item;
            reward = 0;
            open = true;
            menus.actions.rightView(slot, item, held.count);
        }

        void close() {
            open = false;
            slot = -1;
            reward = 0;
        }

        void draw(Canvas c, WorldSession.Snapshot s) {
            CombatHud hud = menus.hud;
            RectF box = box();
            hud.box(c, box.left, box.top, box.width(), box.height(), 0xf0140c0a);
            page.text(c, menus.combat.catalog.items.name(item) + " · takas", box.left + 10, box.top + 22, 14, 0xffffffff);
            RightExchange exchange = menus.session.exchange;
            List<RightExchange.Reward> rewards;
            String notice;
            synchronized (menus.session) {
                rewards = exchange.viewed == item ? exchange.rewards : Collections.emptyList();
                notice = exchange.notice;
            }
            for (int i = 0; i < rewards.size() && i < 5; i++) {
                RightExchange.Reward r = rewards.get(i);
                RectF row = rewardRow(i);
                hud.box(c, row.left, row.top, row.width(), row.height(), r.id == reward ? 0xff3a2c18 : 0xff1b2530);
                page.text(c, menus.combat.catalog.items.name(r.id) + " ×" + r.amount, row.left + 8, row.bottom - 9, 13,
                        r.id == reward ? 0xffffdf8a : 0xffe6e6e6);
            }
            page.text(c, notice, box.left + 10, box.bottom - 52, 11, 0xffe4cd8f);
            RectF take = action(true), close = action(false);
            hud.button(c, "Değiştir", take.left, take.top, take.width(), take.height(), false);
            hud.button(c, "Kapat", close.left, close.top, close.width(), close.height(), false);
        }

        void tap(float x, float y) {
            if (action(false).contains(x, y)) { close(); return; }
            if (action(true).contains(x, y)) {
                if (reward != 0) menus.actions.rightExchange(slot, item, 1, reward);
                return;
            }
            List<RightExchange.Reward> rewards;
            synchronized (menus.session) {
                rewards = menus.session.exchange.viewed == item ? menus.session.exchange.rewards
                        : Collections.emptyList();
            }
            for (int i = 0; i < rewards.size() && i < 5; i++)
                if (rewardRow(i).contains(x, y)) reward = rewards.get(i).id;
        }
    }
}
