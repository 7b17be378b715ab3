/*
 * The storage the player has open: the inn bank, the VIP bank or the clan bank (kind 0, 1, 2),
 * under opcode 0x45. The server sends the whole content with its stored Noah whenever a storage
 * opens or changes (sub 1); sub 2 answers the one deposit or withdrawal in flight, whose item side
 * arrives through the usual inventory packets. pending holds that operation until its answer or
 * until tick gives up after ten seconds; busy() keeps other item work waiting meanwhile.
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
