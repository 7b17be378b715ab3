/*
 * The clan part of a character: id, the member's fame in it, alliance, cape and its colour, mark
 * version, name, grade and ranking. A new instance means "no clan" (id 0, empty name, cape -1).
 * Holders share instances, so a change is made on a copy (PlayerScene.clanUpdate,
 * CharacterState); read parses the record that player info and MYINFO carry, in the same field
 * order as the clan join packet (0x3C).
 */
package org.bellaza.preview;

import java.io.IOException;

/** Clan data shown on a character: identity, rank and cape. */
final class ClanAppearance {
    int id, fame, flag, alliance, cape = -1, r, g, b, capeFlag, markVersion, grade, ranking;
    String name = "";

    ClanAppearance copy() {
        ClanAppearance copy = new ClanAppearance();
        copy.id = id; copy.fame = fame; copy.flag = flag; copy.alliance = alliance; copy.cape = cape;
        copy.r = r; copy.g = g; copy.b = b; copy.capeFlag = capeFlag; copy.markVersion = markVersion;
        copy.grade = grade; copy.ranking = ranking; copy.name = name;
        return copy;
    }

    /**
     * Reads u16 id, u8 fame, u8 flag, u16 alliance, i16 cape, u8 r, g, b, u8 cape flag, u16 mark
     * version, name (u16 length, at most 20), u8 grade and u8 ranking. own marks the player's own
     * record (MYINFO): there a name without a clan fails the packet, like MYINFO's other alignment
     * checks.
     */
    static ClanAppearance read(KoConnection.Reader in, boolean own) throws IOException {
        ClanAppearance clan = new ClanAppearance();
        clan.id = in.u16(); clan.fame = in.u8(); clan.flag = in.u8(); clan.alliance = in.u16();
        clan.cape = (short) in.u16(); clan.r = in.u8(); clan.g = in.u8(); clan.b = in.u8();
        clan.capeFlag = in.u8(); clan.markVersion = in.u16(); clan.name = in.string(20);
        clan.grade = in.u8(); clan.ranking = in.u8();
        if (own && clan.id == 0 && !clan.name.isEmpty()) throw new IOException("MYINFO clan alanı hizalanamadı.");
        return clan;
    }
}
