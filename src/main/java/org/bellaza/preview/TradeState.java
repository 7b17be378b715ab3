/*
 * The player-to-player trade handshake under opcode 0x30. request asks a nearby player for a
 * trade (or agrees to the offer that player made), accept follows the server's offer, answer and
 * cancel packets, and tick cancels a handshake left unanswered for 15 seconds or a trade whose
 * partner died, left or walked away. active() is true from the first request or offer until the
 * trade is over, which SessionUiState uses to hold back loot and other item work. The static
 * helpers find a player of the snapshot by id and read the extra item fields that trade and stall
 * listings carry.
 */
package org.bellaza.preview;

import java.io.IOException;

/** Trade request/offer/cancel state with one partner at a time. */
final class TradeState {
    static final int OPCODE = 0x30, REQUEST = 1, ANSWER = 2, CANCEL = 8;
    /** IDLE, we asked (REQUESTED), we were asked (OFFERED), both agreed (OPEN). */
    static final int IDLE = 0, REQUESTED = 1, OFFERED = 2, OPEN = 3;
    /** Seconds a handshake may wait, and the distance a partner may be at. */
    static final double TIMEOUT = 15, RANGE = 30;

    final WorldCombat.Sender sender;
    InfoMessages info = InfoMessages.NONE;
    int phase, peer = -1, revision;
    double sent;
    String notice = "", name = "";

    TradeState(WorldCombat.Sender sender) { this.sender = sender; }

    boolean active() { return phase != IDLE; }

    /** The player with this id in the snapshot, or null. */
    static PlayerScene.Player player(WorldSession.Snapshot snapshot, int id) {
        for (PlayerScene.Player player : snapshot.players) if (player.id == id) return player;
        return null;
    }

    /**
     * The extra item fields after id, count and durability, in the order of the 0x1F list: u8
     * flag, u16 rental, u32 unique, then a sealed name (u16-length text) and 7 skipped bytes only
     * when unique is not 0, then u32 expiration.
     */
    static void special(KoConnection.Reader reader, WorldSession.Item item) throws IOException {
        item.flag = reader.u8(); item.rental = reader.u16(); item.unique = reader.u32();
        if (item.unique != 0) { item.sealedName = reader.string(255); reader.skip(7); }
        item.expiration = reader.u32();
    }

    void fail(String text) { notice = text; info.fail(text); revision++; }

    void reset() { phase = IDLE; peer = -1; name = ""; revision++; }

    /**
     * Asks a living player of the same zone within RANGE for a trade. Asking the player whose
     * offer is waiting agrees to it instead.
     */
    void request(WorldSession.Snapshot snapshot, int target, double now) throws IOException {
        PlayerScene.Player player = player(snapshot, target);
        if (phase == OFFERED && target == peer) {
            sender.send(new KoConnection.Writer().u8(OPCODE).u8(ANSWER).u8(1).toByteArray());
            phase = OPEN; sent = now; notice = name + " ile ticaret açık"; info.success(notice); revision++;
            return;
        }
        if (phase != IDLE) { fail("Önceki ticaret işlemi sürüyor"); return; }
        if (player == null || target == snapshot.socketId || snapshot.hp <= 0 || player.dead != 0 || player.zone != snapshot.zone
                || MerchantState.distance(snapshot, player) > RANGE) { fail("Ticaret için yakında canlı bir oyuncu seç"); return; }
        sender.send(new KoConnection.Writer().u8(OPCODE).u8(REQUEST).u32(target).toByteArray());
        phase = REQUESTED; peer = target; sent = now; name = WireNames.display(player.name);
        notice = name + " oyuncusunun yanıtı bekleniyor"; info.system(notice); revision++;
    }

    /** Sends the cancel, which also declines a waiting offer, and ends the handshake. */
    void cancel(String reason) throws IOException {
        if (phase == IDLE) return;
        reset();
        sender.send(new KoConnection.Writer().u8(OPCODE).u8(CANCEL).toByteArray());
        fail(reason);
    }

    void tick(WorldSession.Snapshot snapshot, double now) throws IOException {
        if (phase == IDLE) return;
        PlayerScene.Player player = player(snapshot, peer);
        if ((phase == REQUESTED || phase == OFFERED) && now - sent > TIMEOUT) cancel("Ticaret yanıtı gelmedi");
        else if (snapshot.hp <= 0 || player == null || player.dead != 0 || snapshot.zone != player.zone
                || MerchantState.distance(snapshot, player) > RANGE) cancel("Ticaret ortağı uzaklaştı; ticaret iptal edildi");
    }

    /**
     * Sub 1 is an offer (u32 requester), sub 2 the answer to our request (u8 result, 1 agrees),
     * sub 8 the partner's cancel. An offer while another handshake runs is declined at once.
     */
    boolean accept(int opcode, KoConnection.Reader reader, WorldSession.Snapshot snapshot) throws IOException {
        if (opcode != OPCODE) return false;
        int sub = reader.u8();
        if (sub == REQUEST) {
            int id = (int) reader.u32(); reader.end();
            if (phase != IDLE) { sender.send(new KoConnection.Writer().u8(OPCODE).u8(CANCEL).toByteArray()); return true; }
            PlayerScene.Player player = player(snapshot, id);
            phase = OFFERED; peer = id; sent = Clock.now();
            name = player == null ? "Oyuncu #" + id : WireNames.display(player.name);
            notice = name + " ticaret istiyor"; info.system(notice); revision++;
        } else if (sub == ANSWER) {
            int result = reader.u8(); reader.end();
            if (phase != REQUESTED) return true;
            if (result == 1) { phase = OPEN; sent = Clock.now(); notice = name + " ile ticaret açık"; info.success(notice); revision++; }
            else { reset(); fail("Ticaret isteği reddedildi"); }
        } else if (sub == CANCEL) {
            reader.end();
            if (phase != IDLE) { reset(); fail("Ticaret iptal edildi"); }
        } else reader.skip(reader.remaining());
        return true;
    }
}
