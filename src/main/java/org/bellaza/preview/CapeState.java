/*
 * The clan cape: the server reports a cape change under opcode 0x5D, for the player's own clan,
 * with the new cape and its colour. A success puts a new ClanAppearance copy into the snapshot,
 * so the world view, which compares the appearance by reference, sends the new cape to the
 * scene. A change the player asked for waits at most ten seconds for that answer.
 */
package org.bellaza.preview;

import java.io.IOException;

/** Clan cape change results. */
final class CapeState {
    static final int OPCODE = 0x5D;

    InfoMessages info = InfoMessages.NONE;
    boolean pending;
    double sent;
    int revision;
    String notice = "";

    CapeState(WorldCombat.Sender sender) {}

    boolean busy() { return pending; }

    void fail(String text) { notice = text; info.fail(text); revision++; }

    void tick(double now) {
        if (pending && now - sent > 10) { pending = false; fail("Pelerin yanıtı gelmedi"); }
    }

    /**
     * 0x5D: u8 result; on 1 i16 cape, u8 r, g, b. Results 2 to 4 name the usual refusals (not the
     * clan leader, clan grade too low, not enough Noah).
     */
    boolean accept(int opcode, KoConnection.Reader reader, WorldSession.Snapshot snapshot) throws IOException {
        if (opcode != OPCODE) return false;
        int result = reader.u8();
        pending = false;
        if (result != 1) {
            reader.end();
            fail(result == 2 ? "Pelerini yalnız clan lideri değiştirebilir" : result == 3 ? "Clan derecesi bu pelerin için yetersiz"
                    : result == 4 ? "Yeterli Noah yok" : "Pelerin değiştirilemedi (" + result + ")");
            return true;
        }
        int cape = (short) reader.u16(), r = reader.u8(), g = reader.u8(), b = reader.u8(); reader.end();
        ClanAppearance next = snapshot.appearance.copy();
        next.cape = cape; next.r = r; next.g = g; next.b = b;
        snapshot.appearance = next;
        notice = "Clan pelerini değişti"; info.success(notice); revision++;
        return true;
    }
}
