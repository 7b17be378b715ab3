/*
 * Class id rules. A class id is the nation's hundred (100 Karus, 200 El Morad) plus a base code,
 * bucketed as GameMenus.job does: bases 1, 5, 6 are warriors (family 1), 2, 7, 8 rogues (2),
 * 3, 9, 10 mages (3) and 4, 11, 12 priests (4). The first code of each family is the beginner,
 * the odd later code the promoted class and the even later code its master class. Skill ids
 * carry their class in id / 1000, so the same rules apply to skill ids divided by 1000.
 */
package org.bellaza.preview;

final class PlayerClass {
    private PlayerClass() {}

    /**
     * 1 warrior, 2 rogue, 3 mage, 4 priest; 0 for any other base. Example: 207 gives 2.
     */
    static int family(int classId) {
        int base = classId % 100;
        if (base >= 1 && base <= 4) return base;
        if (base >= 5 && base <= 12) return (base - 5) / 2 + 1;
        return 0;
    }

    /**
     * True from the first promotion on: bases 5 to 12.
     */
    static boolean promoted(int classId) {
        int base = classId % 100;
        return base >= 5 && base <= 12;
    }

    /**
     * True only for the master classes: bases 6, 8, 10 and 12.
     */
    static boolean master(int classId) {
        return promoted(classId) && classId % 2 == 0;
    }

    /**
     * Names of the skill book's five trees: index 0 is the basic tree 0 and indexes 1 to 4 are
     * trees 5 to 8, the last being the master tree. A rogue's trees 5 and 6 are Archery and
     * Assassin, which SkillWeapon reads. An unknown family gets numbered names.
     */
    static String[] trees(int classId) {
        switch (family(classId)) {
            case 1: return new String[]{"Basic", "Attack", "Defense", "Passion", "Master"};
            case 2: return new String[]{"Basic", "Archery", "Assassin", "Explore", "Master"};
            case 3: return new String[]{"Basic", "Flame", "Glacier", "Lightning", "Master"};
            case 4: return new String[]{"Basic", "Heal", "Aura", "Curse", "Master"};
            default: return new String[]{"Basic", "Tree 5", "Tree 6", "Tree 7", "Master"};
        }
    }
}
