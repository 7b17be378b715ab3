/*
 * The NP ranking of the current PvP zone: the top ten of each nation with their rank symbol,
 * clan, NP earned here and premium bonus, plus the player's own place. request asks for it under
 * opcode 0x80 sub 1 (the event rankings use subs 2 and 3), at most once every 2 seconds and only
 * in a ranked zone; accept keeps a reply only while the current zone is a ranked one. track follows the zone and drops the table on a change. snapshot hands out the immutable
 * Data, or null before the first reply. All methods synchronize, since the panel asks from its
 * own thread.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Per-zone nation NP ranking requested by the zone rank panel. */
final class ZoneRankState {
    static final int OPCODE = 0x80, SUB = 0x01, ROWS = 10;

    /** One ranked player; symbol is the personal rank byte the nameplates also show. */
    static final class Row {
        final int symbol; final String name, clan; final long np, bonus;
        Row(int symbol, String name, String clan, long np, long bonus) {
            this.symbol = symbol; this.name = name; this.clan = clan; this.np = np; this.bonus = bonus;
        }
    }

    /** One reply; the lists are unmodifiable and myRank is 0 when the player is unranked. */
    static final class Data {
        final int revision, myRank; final long myNp, myBonus; final List<Row> karus, elmo;
        Data(int revision, List<Row> karus, List<Row> elmo, int myRank, long myNp, long myBonus) {
            this.revision = revision; this.karus = karus; this.elmo = elmo;
            this.myRank = myRank; this.myNp = myNp; this.myBonus = myBonus;
        }
    }

    final WorldCombat.Sender sender;
    private Data data;
    private int zone = -1, revision;
    private double askedAt = -100;

    ZoneRankState(WorldCombat.Sender sender) { this.sender = sender; }

    /** PvP zones keep an NP ranking, except the event zones 84, 85 and 87 with their own. */
    static boolean zone(int zone) {
        return WorldCombat.pvp(zone) && zone != 84 && zone != 85 && zone != 87;
    }

    /** The rank icon number (live/ui/rank/N.png) for a row's symbol; 0 means none. */
    static int icon(int symbol) { return symbol > 0 ? symbol : 0; }

    synchronized void track(int zone) {
        if (zone == this.zone) return;
        this.zone = zone; data = null; askedAt = -100;
    }

    synchronized Data snapshot() { return data; }

    synchronized boolean request(double now) throws IOException {
        if (!zone(zone) || now - askedAt < 2) return false;
        askedAt = now;
        sender.send(new KoConnection.Writer().u8(OPCODE).u8(SUB).toByteArray());
        return true;
    }

    private static List<Row> rows(KoConnection.Reader reader) throws IOException {
        int count = reader.u8();
        if (count > ROWS) throw new IOException("Geçersiz sıralama satırı sayısı");
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String name = WireNames.display(reader.string1(20)), clan = WireNames.display(reader.string1(20));
            rows.add(new Row(reader.u8(), name, clan, reader.u32(), reader.u32()));
        }
        return Collections.unmodifiableList(rows);
    }

    /** Reads Karus rows, El Morad rows, then u16 own rank, u32 own NP and u32 own bonus. */
    synchronized boolean accept(int opcode, KoConnection.Reader reader) throws IOException {
        if (opcode != OPCODE || reader.remaining() < 1 || (reader.data[reader.offset] & 255) != SUB) return false;
        reader.u8();
        List<Row> karus = rows(reader), elmo = rows(reader);
        int myRank = reader.u16(); long myNp = reader.u32(), myBonus = reader.u32();
        reader.end();
        // A reply arriving after the player left for an unranked zone is consumed and dropped.
        if (zone(zone)) data = new Data(++revision, karus, elmo, myRank, myNp, myBonus);
        return true;
    }
}
