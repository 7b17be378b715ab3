/*
 * Builds the combat request packets the client sends: target status, basic attack, skill phases,
 * buff cancel and the answer to the server's alive check. Every packet starts with its opcode
 * byte and is little-endian like the rest of the protocol. The magic packet mirrors the 0x31
 * packet the server sends: a phase byte and ten u32 values (skill, caster, target, x, y, z and four
 * data words, zero from the client).
 */
package org.bellaza.preview;

/** Outgoing combat packets. */
final class CombatWire {
    static final int TARGET = 0x22, ATTACK = 0x08, MAGIC = 0x31, CANCEL_BUFF = 5;

    private CombatWire() {}

    /** Asks for the target's status; the server answers with the 0x22 health packet. */
    static byte[] target(int id) { return new KoConnection.Writer().u8(TARGET).u32(id).toByteArray(); }

    /**
     * Basic attack on the target: type 1, the attack delay (speed) and the distance to the body
     * edge in tenths.
     */
    static byte[] attack(int target, int delay, int distance) {
        return new KoConnection.Writer().u8(ATTACK).u8(1).u32(target).u16(delay).u16(distance).toByteArray();
    }

    /** One skill phase (1 cast, 2 flight, 3 impact, 4 abort) at the given target and point. */
    static byte[] magic(CombatCatalog.Skill skill, int phase, int caster, int target, int x, int y, int z) {
        return magic(skill.id(), phase, caster, target, x, y, z);
    }

    static byte[] magic(int skill, int phase, int caster, int target, int x, int y, int z) {
        return new KoConnection.Writer().u8(MAGIC).u8(phase).u32(skill).u32(caster).u32(target)
                .u32(x).u32(y).u32(z).u32(0).u32(0).u32(0).u32(0).toByteArray();
    }

    /** Asks to remove one's own buff: the magic packet with phase 5, aimed at oneself. */
    static byte[] cancelBuff(int skill, int socketId) {
        return magic(skill, CANCEL_BUFF, socketId, socketId, 0, 0, 0);
    }

    /**
     * Answer to the server's alive check (e9 a6 01): the same three bytes, the account and the
     * low 32 bits of the client's millisecond clock.
     */
    static byte[] alive(String account, long millis) {
        return new KoConnection.Writer().u8(0xE9).u8(0xA6).u8(1).string(account).u32(millis & 0xFFFFFFFFL)
                .toByteArray();
    }
}
