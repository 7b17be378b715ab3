/*
 * The NPC the player is talking to and its one request in flight. open asks an NPC for its
 * dialog (0x20); openPacket takes the answer, which names the dialog mode and, for shops, the
 * selling group. buy sends a shop purchase (0x21 sub 1) into a bag slot and sell a bag item to
 * the shop (sub 2). pending holds the operation waiting for its reply (BUY, SELL, REPAIR or OPEN;
 * 0 for none), and accept settles it from the 0x21 trade or 0x3B repair reply; replies that
 * nothing here waits for are left to SessionUiState. repair asks the open shop or repairer to mend
 * an item (0x3B: u16 npc, u8 1 worn / 0 bag, u8 index within that section, u32 item id). Other services reuse the dialog:
 * IdentityState switches mode to 13 and clears pending when its service opens. tick drops a
 * request unanswered for ten seconds. Group 249000 sells for national points instead of Noah.
 */
package org.bellaza.preview;

import java.io.IOException;

/** NPC dialog, shop purchase and repair replies. */
final class NpcServiceState {
    static final int OPEN_OPCODE = 0x20, TRADE = 0x21, REPAIR_REPLY = 0x3B;
    /** Operations that can be pending. */
    static final int BUY = 1, SELL = 2, REPAIR = 3, OPEN = 4;
    /** Dialog modes from the open reply: none, shop, repair, bank; 13 is set by IdentityState. */
    static final int CLOSED = 0, SHOP = 1, REPAIRER = 2, BANK = 3;
    static final long NATIONAL_POINTS = 249000L;

    final WorldCombat.Sender sender;
    InfoMessages info = InfoMessages.NONE;
    Runnable itemSound = () -> {};
    /** npc is the dialog's NPC id and group its selling group; screenRevision bumps on each open. */
    int npc, mode, pending, screenRevision;
    long group;
    double sent;
    String notice = "";

    NpcServiceState(WorldCombat.Sender sender) { this.sender = sender; }

    boolean busy() { return pending != 0; }

    void fail(String text) { notice = text; info.fail(text); }

    void tick(double now) {
        if (pending != 0 && now - sent > 10) { pending = 0; fail("NPC yanıtı gelmedi; tekrar dene"); }
    }

    private void send(KoConnection.Writer writer, int operation, double now) throws IOException {
        pending = operation; sent = now;
        try { sender.send(writer.toByteArray()); } catch (IOException e) { pending = 0; throw e; }
    }

    /** Asks the NPC for its dialog; the id goes out as u16 like the other NPC requests. */
    void open(int id, double now) throws IOException {
        if (busy()) { fail("Önceki NPC işlemi bekleniyor"); return; }
        npc = id; send(new KoConnection.Writer().u8(OPEN_OPCODE).u16(id), OPEN, now);
        notice = "NPC yanıtı bekleniyor";
    }

    /**
     * Buys count of item at the shown unit price from the open shop. The price and the balance
     * (national points for group 249000) are checked here; the server has the final word. The item
     * goes onto a plain stack of the same id with room, else into the first empty bag slot.
     */
    void buy(WorldSession.Snapshot s, long item, int count, long price, double now) throws IOException {
        if (busy()) { fail("Önceki NPC işlemi bekleniyor"); return; }
        if (mode != SHOP || group == 0) { fail("Önce bir satıcı NPC ile konuş"); return; }
        if (s.hp <= 0 || item <= 0 || count < 1 || count > 9999 || price < 0) { fail("Geçersiz alış"); return; }
        long balance = group == NATIONAL_POINTS ? s.loyalty : s.gold;
        if (price * count > balance) { fail(InfoMessages.tradeError(1)); return; }
        int slot = -1;
        for (int i = 14; i < 42 && slot < 0; i++) {
            WorldSession.Item held = s.items[i];
            if (held != null && held.id == item && held.unique == 0 && held.count + count <= 9999) slot = i;
        }
        for (int i = 14; i < 42 && slot < 0; i++) if (s.items[i] == null || s.items[i].id == 0) slot = i;
        if (slot < 0) { fail(InfoMessages.tradeError(2)); return; }
        send(new KoConnection.Writer().u8(TRADE).u8(BUY).u32(group).u16(npc).u32(item).u8(slot - 14).u16(count), BUY, now);
        notice = "Alış sunucuda bekleniyor";
    }

    /** Sells count of the bag item in slot to the open shop, which pays its sell price. */
    void sell(WorldSession.Snapshot s, int slot, int count, double now) throws IOException {
        if (busy()) { fail("Önceki NPC işlemi bekleniyor"); return; }
        if (mode != SHOP || group == 0) { fail("Önce bir satıcı NPC ile konuş"); return; }
        WorldSession.Item held = slot >= 14 && slot < 42 ? s.items[slot] : null;
        if (s.hp <= 0 || held == null || held.id == 0 || count < 1 || count > Math.max(1, held.count)) { fail("Geçersiz satış"); return; }
        send(new KoConnection.Writer().u8(TRADE).u8(SELL).u32(group).u16(npc).u32(held.id).u8(slot - 14).u16(count), SELL, now);
        notice = "Satış sunucuda bekleniyor";
    }

    /** Asks the open shop or repairer to restore the durability of the item in slot (0-13 worn, 14-41 bag). */
    void repair(WorldSession.Snapshot s, int slot, double now) throws IOException {
        if (busy()) { fail("Önceki NPC işlemi bekleniyor"); return; }
        if (mode != SHOP && mode != REPAIRER) { fail("Önce tamir eden bir NPC ile konuş"); return; }
        WorldSession.Item held = slot >= 0 && slot < 42 ? s.items[slot] : null;
        if (s.hp <= 0 || held == null || held.id == 0) { fail("Geçersiz tamir"); return; }
        send(new KoConnection.Writer().u8(REPAIR_REPLY).u16(npc).u8(slot < 14 ? 1 : 0).u8(slot < 14 ? slot : slot - 14).u32(held.id), REPAIR, now);
        notice = "Tamir sunucuda bekleniyor";
    }

    /**
     * 0x20: u8 mode, u16 npc, u32 group. Mode 0 is a refusal. Any open answer ends a pending
     * OPEN.
     */
    boolean openPacket(int opcode, KoConnection.Reader reader) throws IOException {
        if (opcode != OPEN_OPCODE) return false;
        int opened = reader.u8(), id = reader.u16(); long selling = reader.u32(); reader.end();
        if (pending == OPEN) pending = 0;
        if (opened == CLOSED) { mode = CLOSED; group = 0; fail("NPC şu anda hizmet vermiyor"); }
        else { npc = id; mode = opened; group = selling; notice = ""; }
        screenRevision++;
        return true;
    }

    /**
     * Settles a pending purchase or sale from 0x21 (u8 result; 1: u32 new balance, u32 item, u8
     * operation; 0: u8 reason; 3: nothing) and a pending repair from 0x3B (u8 result, u32 gold).
     */
    boolean accept(int opcode, KoConnection.Reader reader, WorldSession.Snapshot snapshot) throws IOException {
        if (opcode == TRADE && (pending == BUY || pending == SELL)) {
            int operation = pending, result = reader.u8();
            pending = 0;
            if (result == 1) {
                long balance = reader.u32(); long item = reader.u32(); reader.u8(); reader.end();
                if (group == NATIONAL_POINTS) { info.currency(snapshot.loyalty, balance, "NP"); snapshot.loyalty = balance; }
                else { info.currency(snapshot.gold, balance, "Noah"); snapshot.gold = balance; }
                notice = info.name(item) + (operation == BUY ? " satın alındı" : " satıldı");
                info.success(notice); itemSound.run();
            } else if (result == 0) {
                int reason = reader.u8(); reader.end();
                fail("NPC işlemi reddedildi (" + reason + "): " + InfoMessages.tradeError(reason));
            } else if (result == 3) { reader.end(); notice = ""; }
            else reader.skip(reader.remaining());
            return true;
        }
        if (opcode == REPAIR_REPLY && pending == REPAIR) {
            int result = reader.u8(); long gold = reader.u32(); reader.end();
            pending = 0;
            if (result == 1) { info.currency(snapshot.gold, gold, "Noah"); snapshot.gold = gold; notice = "Tamir tamamlandı"; info.success(notice); }
            else fail("Tamir reddedildi; eşya, mesafe ve Noah bakiyesini kontrol et");
            return true;
        }
        return false;
    }
}
