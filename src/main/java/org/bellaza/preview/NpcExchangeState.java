/*
 * NPC item exchanges (crafting): the server answers an exchange under opcode 0x5C with its result,
 * and the items it grants arrive in the 0x3D inventory update marked as granted (item type 100),
 * which SessionUiState hands to inventoryAward. The award is what tells the player what was made;
 * it also settles an exchange still waiting. One exchange waits at a time, for ten seconds at
 * most. start asks an NPC for an exchange (0x5C: u16 npc, u32 exchange id, the id naming the item
 * to make).
 */
package org.bellaza.preview;

import java.io.IOException;

/** NPC exchange results and the items they granted. */
final class NpcExchangeState {
    static final int OPCODE = 0x5C;

    final WorldCombat.Sender sender;
    InfoMessages info = InfoMessages.NONE;
    boolean pending;
    double sent;
    int revision;
    String notice = "";

    NpcExchangeState(WorldCombat.Sender sender) { this.sender = sender; }

    boolean busy() { return pending; }

    void fail(String text) { notice = text; info.fail(text); revision++; }

    void tick(double now) {
        if (pending && now - sent > 10) { pending = false; fail("Değişim yanıtı gelmedi; envanteri kontrol et"); }
    }

    /** Asks the NPC npc for exchange id. */
    void start(WorldSession.Snapshot s, int npc, long id, double now) throws IOException {
        if (pending) { fail("Önceki değişim bekleniyor"); return; }
        if (s.hp <= 0 || id <= 0) { fail("Geçersiz değişim"); return; }
        pending = true; sent = now;
        try { sender.send(new KoConnection.Writer().u8(OPCODE).u16(npc).u32(id).toByteArray()); }
        catch (IOException e) { pending = false; throw e; }
        notice = "Değişim sunucuda bekleniyor"; revision++;
    }

    /** A granted slot of a 0x3D update; an emptied slot grants nothing. */
    void inventoryAward(int slot, WorldSession.Item item) {
        if (item == null || item.id == 0) return;
        pending = false;
        notice = info.name(item.id) + " x" + Math.max(1, item.count) + " elde edildi";
        info.success(notice); revision++;
    }

    /**
     * 0x5C: u8 result, u32 exchange id. Result 1 waits for the award; 2 is missing materials, 3 a
     * full bag, 4 missing Noah and anything else a plain failure.
     */
    boolean accept(int opcode, KoConnection.Reader reader, WorldSession.Snapshot snapshot) throws IOException {
        if (opcode != OPCODE) return false;
        int result = reader.u8(); reader.u32(); reader.end();
        if (result == 1) { notice = "Değişim tamamlandı"; revision++; return true; }
        pending = false;
        fail(result == 2 ? "Gerekli malzemeler eksik" : result == 3 ? "Çantada yer yok" : result == 4 ? "Yeterli Noah yok" : "Değişim başarısız (" + result + ")");
        return true;
    }
}
