/*
 * The window of the NPC the player tapped. When the combat target is a service NPC (NpcCatalog)
 * within TALK units and no other screen is busy, the window opens and asks the NPC for its dialog
 * (NpcServiceState.open); the answer's mode picks the view. A shop shows its pages from
 * NpcCatalog.shop(group), each product with the shop's own price (NpcTradePrices, else the
 * catalogue's Noah or national-point price), and buys the chosen one in the chosen count; its
 * "Sat" view lists the bag instead and sells one piece of the chosen bag item or repairs it
 * (NpcServiceState.repair; a repairer shows that view alone), and "Değiştir" asks the NPC to make
 * the chosen product by exchange (NpcExchangeState.start). A bank, the remote VIP bank and the
 * clan bank ask BankState to open and show the storage it holds, or the bag, and move the chosen
 * item across. Other service NPCs offer
 * the identity services (IdentityState), whose text is asked for once the server opens one. All
 * requests run as session NPC work on the io pool. A window the player closed opens again only
 * for another target; one closed because another screen took over comes back when it is gone.
 */
package org.bellaza.preview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.widget.EditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

final class NpcPanel implements PanelSheet.Content {
    static final float WIDTH = 420, TALK = 8;
    static final int SHOP_ROLE = 21, BANK_ROLE = 31, GATE_ROLE = 40;
    static final String[] SERVICES = {"İsim değiştir", "Clan adı", "Clan tag", "Irk / ulus", "Cinsiyet", "Makyaj"};

    final WorldActivity activity;
    final SessionUiState session;
    final CombatHud hud;
    final GameMenus menus;
    final Consumer<WorldSession.NpcWork> work;
    final NpcCatalog catalog;
    Dialog window;
    AlertDialog prompt;
    /** The NPC the window was opened for, -1 for none; remote banks use -2. */
    int talked = -1;
    /** The player closed the window for talked. */
    boolean dismissed;
    /** Remote bank kind (1 VIP, 2 clan) while one is shown, else -1. */
    int remote = -1;
    int page;
    /** The chosen product id, or in the sell view the chosen bag slot; 0 for none. */
    long chosen;
    /** The shop shows the bag to sell from. */
    boolean selling;
    int amount = 1;
    /** The identity service the text prompt was shown for. */
    int asked;
    /** The chosen storage slot, -1 for none; the NPC the inn bank was asked to open for. */
    int storedSlot = -1, bankAsked = -1;

    NpcPanel(WorldActivity activity, SessionUiState session, CombatHud hud, GameMenus menus,
             Consumer<WorldSession.NpcWork> work) {
        this.activity = activity;
        this.session = session;
        this.hud = hud;
        this.menus = menus;
        this.work = work;
        catalog = new NpcCatalog(new NpcUiSource(activity));
    }

    boolean active() { return window != null; }

    /** The catalog id (sSid) of an NPC of the snapshot, -1 when it is not a living NPC in view. */
    static int prototype(WorldSession.Snapshot s, int id) {
        for (int i = 0; i + 2 < s.npcMetadata.length; i += 3)
            if (s.npcMetadata[i] == id && s.npcMetadata[i + 2] == 2) return s.npcMetadata[i + 1];
        return -1;
    }

    static float distance(WorldSession.Snapshot s, int id) {
        for (int i = 0; i + 7 < s.npcs.length; i += 8)
            if ((int) s.npcs[i] == id && s.npcs[i + 5] != 0) return (float) Math.hypot(s.npcs[i + 2] - s.x, s.npcs[i + 3] - s.z);
        return Float.MAX_VALUE;
    }

    /** Called about every 100 ms with the newest snapshot; busy is true while another screen is up. */
    void update(WorldSession.Snapshot s, boolean busy) {
        if (remote >= 0) {
            if (busy) close();
            return;
        }
        int target = menus.combat.target, proto = prototype(s, target);
        boolean talkable = proto >= 0 && catalog.service(proto) && catalog.role(proto) != GATE_ROLE
                && s.hp > 0 && distance(s, target) <= TALK;
        if (!talkable || target != talked) {
            close();
            talked = -1;
            bankAsked = -1;
            dismissed = false;
        }
        if (!talkable || busy) {
            if (busy) close();
            return;
        }
        if (window == null && !dismissed) {
            boolean ask = talked != target;
            talked = target;
            page = 0;
            chosen = 0;
            amount = 1;
            selling = false;
            storedSlot = -1;
            show();
            if (ask) {
                // A dialog from an earlier talk must not pass for this NPC's answer.
                synchronized (session) { session.npc.mode = NpcServiceState.CLOSED; }
                work.accept((snapshot, state) -> state.npc.open(target, WorldCombat.time()));
            }
        }
        int service;
        boolean bank;
        synchronized (session) {
            service = session.npc.mode == 13 ? session.identity.service : 0;
            bank = session.npc.mode == NpcServiceState.BANK && session.npc.pending == 0;
        }
        if (window != null && bank && bankAsked != target) {
            bankAsked = target;
            work.accept((snapshot, state) -> state.bank.open(0, target));
        }
        if (window != null && service >= 1 && service <= 3 && asked != service && prompt == null) ask(service);
    }

    void show() {
        PanelSheet sheet = new PanelSheet(activity, hud, "current-npc", WIDTH, this);
        window = PanelSheet.dock(activity, hud, sheet, WIDTH / 1024,
                closed -> { if (window == closed) { window = null; remote = -1; dismissed = true; } });
    }

    void openRemoteVip() { openRemote(1); }

    void openRemoteClan() { openRemote(2); }

    void openRemote(int kind) {
        close();
        menus.close();
        remote = kind;
        talked = -2;
        selling = false;
        storedSlot = -1;
        show();
        work.accept((snapshot, state) -> state.bank.open(kind, 0));
    }

    void close() {
        if (prompt != null) prompt.dismiss();
        prompt = null;
        Dialog closing = window;
        window = null;
        remote = -1;
        if (closing != null) closing.dismiss();
    }

    void dispose() { close(); }

    /** The unit price the open shop asks for an item. */
    long price(long group, long item) {
        NpcCatalog.Price row = catalog.prices.get(item);
        long fallback = row == null ? 0 : row.cost(group == NpcServiceState.NATIONAL_POINTS);
        return catalog.trades.price(group, item, fallback);
    }

    @Override public void draw(Canvas c, PanelSheet sheet) {
        WorldSession.Snapshot s = menus.combat.state;
        int mode, pending, service, bankKind;
        long group, bankGold;
        String notice;
        List<WorldSession.Item> stored = new ArrayList<>();
        List<Integer> storedSlots = new ArrayList<>();
        synchronized (session) {
            NpcServiceState npc = session.npc;
            mode = npc.mode;
            pending = npc.pending;
            group = npc.group;
            service = session.identity.service;
            bankKind = session.bank.kind;
            bankGold = session.bank.gold;
            for (int i = 0; i < session.bank.items.length; i++)
                if (session.bank.items[i].id != 0) { stored.add(session.bank.items[i]); storedSlots.add(i); }
            notice = !session.identity.notice.isEmpty() && mode == 13 ? session.identity.notice
                    : !npc.notice.isEmpty() ? npc.notice : !session.bank.notice.isEmpty() && mode == NpcServiceState.BANK
                    ? session.bank.notice : session.crafting.notice;
        }
        int proto = prototype(s, talked);
        String title = remote == 1 ? "VIP DEPO" : remote == 2 ? "CLAN BANKASI"
                : menus.combat.targetName().toUpperCase(Locale.ROOT);
        sheet.frame(c, title);
        sheet.text(c, String.format(Locale.ROOT, "Noah %,d · NP %,d", s.gold, s.loyalty), 16, 62, 13, 0xffffdf67);
        float bottom = sheet.height - 50;
        if (remote >= 0 || mode == NpcServiceState.BANK) {
            int kind = remote >= 0 ? remote : 0;
            if (bankKind != kind) sheet.text(c, "Depo içeriği bekleniyor", 16, 96, 14, 0xffc3ced8);
            else if (selling) {
                List<Integer> bag = new ArrayList<>();
                for (int slot = 14; slot < 42; slot++) if (s.items[slot] != null && s.items[slot].id != 0) bag.add(slot);
                list(c, sheet, bag.size(), 72, bottom - 20, i -> new String[]{"bag-" + bag.get(i),
                        menus.combat.catalog.items.name(s.items[bag.get(i)].id) + " ×" + Math.max(1, s.items[bag.get(i)].count)});
                sheet.button(c, "shop", "Depo", new RectF(12, bottom, 150, bottom + 34), false);
                sheet.button(c, "deposit", "Depoya koy", new RectF(WIDTH - 142, bottom, WIDTH - 12, bottom + 34), false);
            } else {
                sheet.text(c, String.format(Locale.ROOT, "Depodaki Noah %,d · %d eşya", bankGold, stored.size()),
                        16, 90, 13, 0xffedcf88);
                list(c, sheet, stored.size(), 104, bottom - 20, i -> new String[]{"stored-" + storedSlots.get(i),
                        menus.combat.catalog.items.name(stored.get(i).id) + " ×" + stored.get(i).count});
                sheet.button(c, "sell-mode", "Çanta", new RectF(12, bottom, 150, bottom + 34), false);
                sheet.button(c, "withdraw", "Depodan al", new RectF(WIDTH - 142, bottom, WIDTH - 12, bottom + 34), false);
            }
        } else if (pending == NpcServiceState.OPEN) {
            sheet.text(c, "NPC yanıtı bekleniyor…", 16, 96, 14, 0xffc3ced8);
        } else if (mode == NpcServiceState.SHOP && selling || mode == NpcServiceState.REPAIRER) {
            List<Integer> bag = new ArrayList<>();
            for (int slot = 14; slot < 42; slot++) if (s.items[slot] != null && s.items[slot].id != 0) bag.add(slot);
            list(c, sheet, bag.size(), 72, bottom - 20, i -> {
                WorldSession.Item item = s.items[bag.get(i)];
                NpcCatalog.Price row = catalog.prices.get(item.id);
                return new String[]{"bag-" + bag.get(i), menus.combat.catalog.items.name(item.id) + " ×"
                        + Math.max(1, item.count) + " · " + (row == null ? 0 : row.sell) + " Noah"};
            });
            sheet.button(c, "repair", "Tamir", new RectF(160, bottom, WIDTH - 152, bottom + 34), false);
            if (mode == NpcServiceState.SHOP) {
                sheet.button(c, "shop", "Al", new RectF(12, bottom, 150, bottom + 34), false);
                sheet.button(c, "sell", "Sat", new RectF(WIDTH - 142, bottom, WIDTH - 12, bottom + 34), false);
            }
        } else if (mode == NpcServiceState.SHOP) {
            List<NpcCatalog.Product> products = new ArrayList<>();
            int pages = 0;
            for (NpcCatalog.Product product : catalog.shop(group)) {
                pages = Math.max(pages, product.line + 1);
                if (product.line == page && product.id != 0) products.add(product);
            }
            for (int i = 0; i < pages; i++)
                sheet.button(c, "page-" + i, Integer.toString(i + 1), new RectF(12 + i * 34, 72, 42 + i * 34, 100), i == page);
            sheet.button(c, "exchange", "Değiştir", new RectF(WIDTH - 142, 72, WIDTH - 12, 100), false);
            boolean points = group == NpcServiceState.NATIONAL_POINTS;
            list(c, sheet, products.size(), 108, bottom - 20, i -> new String[]{"item-" + products.get(i).id,
                    menus.combat.catalog.items.name(products.get(i).id) + " · "
                            + String.format(Locale.ROOT, "%,d", price(group, products.get(i).id)) + (points ? " NP" : " Noah")});
            sheet.button(c, "less", "-", new RectF(12, bottom, 52, bottom + 34), false);
            sheet.text(c, "×" + amount, 62, bottom + 23, 16, 0xffffffff);
            sheet.button(c, "more", "+", new RectF(110, bottom, 150, bottom + 34), false);
            sheet.button(c, "buy", "Satın al", new RectF(WIDTH - 142, bottom, WIDTH - 12, bottom + 34), false);
            if (!points) sheet.button(c, "sell-mode", "Sat", new RectF(160, bottom, WIDTH - 152, bottom + 34), false);
        } else if (mode == 13) {
            sheet.text(c, SERVICES[Math.max(1, Math.min(6, service)) - 1] + " açık", 16, 96, 14, 0xffedcf88);
            if (service >= 1 && service <= 3)
                sheet.button(c, "enter", "Yeni değeri gir", new RectF(12, 110, WIDTH - 12, 144), false);
        } else if (proto >= 0 && catalog.role(proto) != SHOP_ROLE && catalog.role(proto) != BANK_ROLE) {
            sheet.text(c, "Hizmetler", 16, 96, 14, 0xffedcf88);
            for (int i = 0; i < SERVICES.length; i++) {
                float x = 12 + (i % 2) * (WIDTH / 2 - 6), y = 108 + (i / 2) * 40;
                sheet.button(c, "service-" + (i + 1), SERVICES[i], new RectF(x, y, x + WIDTH / 2 - 18, y + 34), false);
            }
        }
        sheet.text(c, notice, 16, bottom - 8, 12, 0xffe4cd8f);
    }

    interface Row { String[] at(int index); }

    /** A scrolling list of count rows between top and bottom. */
    void list(Canvas c, PanelSheet sheet, int count, float top, float bottom, Row row) {
        int visible = Math.max(1, (int) ((bottom - top) / PanelSheet.ROW));
        sheet.scroll = Math.max(0, Math.min(sheet.scroll, count - visible));
        for (int i = 0; i < visible && sheet.scroll + i < count; i++) {
            String[] value = row.at(sheet.scroll + i);
            float y = top + i * PanelSheet.ROW;
            sheet.row(c, value[0], value[1], new RectF(12, y, WIDTH - 12, y + PanelSheet.ROW - 3),
                    value[0].equals("bag-" + chosen) || value[0].equals("item-" + chosen) || value[0].equals("stored-" + storedSlot));
        }
    }

    @Override public void tap(String control) {
        if (control.equals("close")) {
            dismissed = true;
            close();
        } else if (control.startsWith("page-")) {
            page = Integer.parseInt(control.substring(5));
            chosen = 0;
        } else if (control.startsWith("item-")) {
            long item = Long.parseLong(control.substring(5));
            chosen = chosen == item ? 0 : item;
            amount = 1;
        } else if (control.equals("sell-mode") || control.equals("shop")) {
            selling = control.equals("sell-mode");
            chosen = 0;
            amount = 1;
        } else if (control.startsWith("bag-")) {
            long slot = Long.parseLong(control.substring(4));
            chosen = chosen == slot ? 0 : slot;
        } else if (control.equals("sell")) {
            int slot = (int) chosen;
            if (slot < 14) {
                session.notice = "Önce çantadan bir eşya seç";
                return;
            }
            chosen = 0;
            work.accept((snapshot, state) -> state.npc.sell(snapshot, slot, 1, WorldCombat.time()));
        } else if (control.startsWith("stored-")) {
            int slot = Integer.parseInt(control.substring(7));
            storedSlot = storedSlot == slot ? -1 : slot;
        } else if (control.equals("deposit") || control.equals("withdraw")) {
            boolean deposit = control.equals("deposit");
            int from = deposit ? (int) chosen : storedSlot;
            if (from < (deposit ? 14 : 0)) {
                session.notice = deposit ? "Önce çantadan bir eşya seç" : "Önce depodan bir eşya seç";
                return;
            }
            chosen = 0;
            storedSlot = -1;
            work.accept((snapshot, state) -> state.bank.transfer(snapshot, deposit ? BankState.DEPOSIT : BankState.WITHDRAW,
                    from, WorldCombat.time()));
        } else if (control.equals("repair")) {
            int slot = (int) chosen;
            if (slot < 14) {
                session.notice = "Önce çantadan bir eşya seç";
                return;
            }
            work.accept((snapshot, state) -> state.npc.repair(snapshot, slot, WorldCombat.time()));
        } else if (control.equals("exchange")) {
            long item = chosen;
            if (item == 0) {
                session.notice = "Önce bir eşya seç";
                return;
            }
            work.accept((snapshot, state) -> state.crafting.start(snapshot, state.npc.npc, item, WorldCombat.time()));
        } else if (control.equals("less")) amount = Math.max(1, amount - 1);
        else if (control.equals("more")) {
            NpcCatalog.Price row = catalog.prices.get(chosen);
            amount = row != null && row.countable == 1 ? Math.min(9999, amount + 1) : 1;
        } else if (control.equals("buy")) {
            long item = chosen;
            int count = amount;
            if (item == 0) {
                session.notice = "Önce bir eşya seç";
                return;
            }
            work.accept((snapshot, state) -> state.npc.buy(snapshot, item, count,
                    price(state.npc.group, item), WorldCombat.time()));
        } else if (control.startsWith("service-")) {
            int service = Integer.parseInt(control.substring(8));
            asked = 0;
            work.accept((snapshot, state) -> state.identity.request(service, WorldCombat.time()));
        } else if (control.equals("enter")) {
            int service;
            synchronized (session) { service = session.identity.service; }
            ask(service);
        }
    }

    /** Asks the new name, clan name or tag of an open identity service and submits it. */
    void ask(int service) {
        asked = service;
        EditText field = new EditText(activity);
        field.setSingleLine(true);
        field.setHint(SERVICES[service - 1]);
        prompt = new AlertDialog.Builder(activity).setTitle(SERVICES[service - 1]).setView(field)
                .setNegativeButton("Vazgeç", null)
                .setPositiveButton("Gönder", (d, which) -> {
                    try {
                        String value = GameLog.checked(field.getText().toString(), 20);
                        work.accept((snapshot, state) -> state.identity.submit(snapshot, value,
                                snapshot.race, snapshot.face, snapshot.hair, 0xffffff, WorldCombat.time()));
                    } catch (IOException refused) {
                        session.identity.notice = refused.getMessage();
                    }
                }).create();
        prompt.setOnDismissListener(d -> prompt = null);
        prompt.show();
    }
}
