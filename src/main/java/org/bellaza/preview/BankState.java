/*
 * The storage the player has open: the inn bank, the VIP bank or the clan bank (kind 0, 1, 2),
 * under opcode 0x45. The server sends the whole content with its stored Noah whenever a storage
 * opens or changes (sub 1); sub 2 answers the one deposit or withdrawal in flight, whose item side
 * arrives through the usual inventory packets. pending holds that operation until its answer or
 * until tick gives up after ten seconds; busy() keeps other item work waiting meanwhile.
 * Requests: open asks for a storage's content (0x45 1: u8 kind, u16 npc; the warehouse NPC for
 * the inn bank, 0 for the remote VIP and clan banks), transfer moves one bag or storage item
 * (0x45 2: u8 operation, u8 kind, u32 id, u8 bag slot 0..27, u8 storage slot, u16 count) into the
 * first empty slot on the other side; the whole stack moves.
 */
package org.bellaza.preview;

import java.io.IOException;

/** Open storage content and the storage operation in flight. */
final class BankState {
    static final int OPCODE = 0x45, CONTENT = 1, RESULT = 2, SLOTS = 192;
    /** Operations: deposit and withdraw. */
    static final int DEPOSIT = 1, WITHDRAW = 2;

    final WorldCombat.Sender sender;
    InfoMessages info = InfoMessages.NONE;
    Runnable itemSound = () -> {};
    /** kind is -1 until a storage opens; items has SLOTS entries, an empty slot holding id 0. */
    int kind = -1, pending, revision;
    long gold;
    double sent;
    String notice = "";
    WorldSession.Item[] items = empty();

    BankState(WorldCombat.Sender sender) { this.sender = sender; }

    static WorldSession.Item[] empty() {
        WorldSession.Item[] items = new WorldSession.Item[SLOTS];
        for (int i = 0; i < SLOTS; i++) items[i] = new WorldSession.Item();
        return items;
    }

    boolean busy() { return pending != 0; }

    void fail(String text) { notice = text; info.fail(text); revision++; }

    void tick(double now) {
        if (pending != 0 && now - sent > 10) { pending = 0; fail("Depo yanıtı gelmedi; depoyu yeniden aç"); }
    }

    /** Asks for the content of storage kind; npc is the warehouse NPC for the inn bank, else 0. */
    void open(int kind, int npc) throws IOException {
        if (busy()) { fail("Önceki depo işlemi bekleniyor"); return; }
        sender.send(new KoConnection.Writer().u8(OPCODE).u8(CONTENT).u8(kind).u16(npc).toByteArray());
        notice = "";
    }

    /**
     * Deposits the bag item in from (14..41) or withdraws the stored item in from, into the first
     * empty slot on the other side of the open storage.
     */
    void transfer(WorldSession.Snapshot s, int operation, int from, double now) throws IOException {
        if (busy()) { fail("Önceki depo işlemi bekleniyor"); return; }
        boolean deposit = operation == DEPOSIT;
        WorldSession.Item held = deposit ? (from >= 14 && from < 42 ? s.items[from] : null)
                : from >= 0 && from < SLOTS ? items[from] : null;
        if (kind < 0 || s.hp <= 0 || held == null || held.id == 0) { fail("Geçersiz depo işlemi"); return; }
        int bag = deposit ? from : -1, slot = deposit ? -1 : from;
        for (int i = 14; i < 42 && bag < 0; i++) if (s.items[i] == null || s.items[i].id == 0) bag = i;
        for (int i = 0; i < SLOTS && slot < 0; i++) if (items[i].id == 0) slot = i;
        if (bag < 0 || slot < 0) { fail(deposit ? "Depoda yer yok" : "Çantada yer yok"); return; }
        pending = operation; sent = now;
        try {
            sender.send(new KoConnection.Writer().u8(OPCODE).u8(RESULT).u8(operation).u8(kind).u32(held.id)
                    .u8(bag - 14).u8(slot).u16(Math.max(1, held.count)).toByteArray());
        } catch (IOException e) { pending = 0; throw e; }
        notice = "Depo işlemi sunucuda bekleniyor";
    }

    /**
     * Sub 1: u8 kind, u32 stored Noah, u8 count, count × (u8 slot, u32 id, u16 count, u16
     * durability); the whole packet is checked before the content is replaced. Sub 2: u8
     * operation, u8 result (1 done).
     */
    boolean accept(int opcode, KoConnection.Reader reader, WorldSession.Snapshot snapshot) throws IOException {
        if (opcode != OPCODE) return false;
        int sub = reader.u8();
        if (sub == CONTENT) {
            int opened = reader.u8(); long stored = reader.u32(); int count = reader.u8();
            if (opened > 2 || count > SLOTS) throw new IOException("Geçersiz depo içeriği");
            WorldSession.Item[] next = empty();
            for (int i = 0; i < count; i++) {
                int slot = reader.u8();
                if (slot >= SLOTS) throw new IOException("Geçersiz depo yuvası");
                WorldSession.Item item = next[slot]; item.id = reader.u32(); item.count = reader.u16(); item.durability = reader.u16();
            }
            reader.end();
            kind = opened; gold = stored; items = next; revision++;
        } else if (sub == RESULT) {
            int operation = reader.u8(), result = reader.u8(); reader.end();
            if (pending == 0 || operation != pending) return true;
            pending = 0;
            if (result == 1) { notice = operation == DEPOSIT ? "Eşya depoya kondu" : "Eşya depodan alındı"; info.success(notice); itemSound.run(); revision++; }
            else fail(operation == DEPOSIT ? "Depoya koyma reddedildi" : "Depodan alma reddedildi");
        } else reader.skip(reader.remaining());
        return true;
    }
}
