/*
 * Which weapons a skill needs. Rogue skills of the Archery tree (5) shoot from a bow and those of
 * the Assassin tree (6) strike with daggers; every other skill that requires a weapon takes any
 * weapon, which WorldCombat checks through catalog.hasWeapon before asking here. Weapon kinds
 * are the catalog's: 70, 71, 80 and 130 are bows (the kinds a rogue auto-attacks through the bow
 * skill), 11 and 140 the daggers that may be held in either hand.
 */
package org.bellaza.preview;

final class SkillWeapon {
    private SkillWeapon() {}

    static boolean bow(int kind) {
        return kind == 70 || kind == 71 || kind == 80 || kind == 130;
    }

    private static boolean dagger(int kind) {
        return kind == 11 || kind == 140;
    }

    static boolean archery(CombatCatalog.Skill skill) {
        return PlayerClass.family(skill.id() / 1000) == 2 && skill.tree() == 5;
    }

    static boolean assassin(CombatCatalog.Skill skill) {
        return PlayerClass.family(skill.id() / 1000) == 2 && skill.tree() == 6;
    }

    /**
     * "" when the weapons fit, otherwise the reason shown to the player. main and offhand are the
     * kinds in slots 6 and 8, 0 when empty; the needed weapon may be in either hand.
     */
    static String blocked(CombatCatalog.Skill skill, int main, int offhand) {
        if (archery(skill) && !bow(main) && !bow(offhand)) return "Bu skill için yay takılı olmalı";
        if (assassin(skill) && !dagger(main) && !dagger(offhand)) return "Bu skill için hançer takılı olmalı";
        return "";
    }
}
