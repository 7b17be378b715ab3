/*
 * Gameplay cue ids, the fx numbers of live/gameplay-sounds.tsv that SkillAudio plays. In use
 * elsewhere: 12000003 equip, 12000004 weapon, 12000005 skill ready, 12000006 bar, 12000007
 * repair, 12000008 gold, 12000009 rest, 12000015/16 steps. Level-up is 12000001 for Karus
 * (nation 1) and 12000002 for El Morad (nation 2); SessionUiState queues 12000001 for another
 * player and SkillAudio swaps in that player's nation. Attack hits are 12000020 and up.
 */
package org.bellaza.preview;

final class AudioCues {
    private AudioCues() {}

    static int level(int nation) {
        return nation == 2 ? 12_000_002 : 12_000_001;
    }

    /**
     * The cue for moving an item: the weapon cue for weapons, the equip cue for anything else,
     * as WorldActivity picks them when gear changes.
     */
    static int item(ItemCatalog.Row row) {
        return row != null && weapon(row.kind) ? 12_000_004 : 12_000_003;
    }

    /**
     * Weapon kinds: the hand-held kinds below 60 (daggers, swords, axes, clubs, spears), the
     * bows and the kinds from 110 up to 199; 60 is a shield.
     */
    private static boolean weapon(int kind) {
        return kind > 0 && kind < 60 || SkillWeapon.bow(kind) || kind >= 110 && kind < 200;
    }

    /**
     * The hit sound: 12000020 magic, 12000021 bow, 12000022 blade (daggers, swords, axes, spears
     * and other weapons), 12000023 blunt (clubs, kinds 41, 42 and 181), and bare hands 12000024
     * for Karus or 12000025 for El Morad. The main weapon decides, else the offhand unless it is
     * a shield.
     */
    static int attack(int main, int offhand, int nation, boolean magic) {
        if (magic) return 12_000_020;
        int kind = main != 0 ? main : offhand == 60 ? 0 : offhand;
        if (kind == 0) return nation == 2 ? 12_000_025 : 12_000_024;
        if (SkillWeapon.bow(kind)) return 12_000_021;
        if (kind == 41 || kind == 42 || kind == 181) return 12_000_023;
        return 12_000_022;
    }
}
