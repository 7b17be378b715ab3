/*
 * Animation and effect rules for skills, read by WorldCombat. Clips are the renderer's numbers:
 * WorldCombat.basicClip gives each weapon kind a swing pair, and a skill names its own start clip
 * in v[13] and its release clip in endAnimation. Weapon kinds are passed in the order WorldCombat
 * gives them: the item in slot 6 first, the item in slot 8 second, 0 for an empty hand.
 */
package org.bellaza.preview;

final class SkillAnimation {
    private SkillAnimation() {}

    /**
     * Potions, minor skills and skills with neither a start nor a release clip play no action,
     * except type 1 skills, which always swing the weapon.
     */
    static boolean nonAction(CombatCatalog.Skill skill) {
        return skill.potion() || skill.minor()
                || skill.type() != 1 && skill.v[13] <= 0 && skill.endAnimation <= 0;
    }

    /**
     * A warrior's own support skill (a family 1 skill aimed at itself or a friend that is not an
     * attack, type 1 or 2): it is sent at once, without a cast and without waiting for another
     * skill.
     */
    static boolean warriorSupport(CombatCatalog.Skill skill) {
        return PlayerClass.family(skill.id() / 1000) == 1 && (skill.self() || skill.friendly())
                && skill.type() != 1 && skill.type() != 2 && !skill.potion() && !skill.minor();
    }

    /**
     * The class's Hide skill (id ending in 700, the buff WorldCombat cancels through
     * classId * 1000 + 700) draws no effects, so it does not show where the hidden player is.
     */
    static boolean noEffects(CombatCatalog.Skill skill) {
        return PlayerClass.family(skill.id() / 1000) != 0 && skill.id() % 1000 == 700;
    }

    /**
     * A curse (type 4 aimed at an enemy) shows only its lasting effect v[23], drawn at the
     * body's centre point.
     */
    static boolean criticalPoint(CombatCatalog.Skill skill) {
        return skill.type() == 4 && !skill.self() && !skill.friendly();
    }

    /**
     * A ranged clip needs a bow in either hand; without one, the held weapon's first swing clip
     * plays instead. Clips of 0 or less stay as they are.
     */
    static int rangedClip(int clip, int main, int offhand) {
        if (clip <= 0 || SkillWeapon.bow(main) || SkillWeapon.bow(offhand)) return clip;
        return WorldCombat.basicClip(main != 0 ? main : offhand, 0);
    }

    /**
     * Three clip slots, -1 for unused; a first slot of -1 plays nothing. The start clip is v[13];
     * a type 1 skill without one swings the held weapon, and a type 2 clip goes through
     * rangedClip.
     */
    static int[] clips(CombatCatalog.Skill skill, int main, int offhand) {
        if (nonAction(skill)) return new int[]{-1, -1, -1};
        int clip = skill.v[13];
        if (skill.type() == 1 && clip <= 0)
            clip = WorldCombat.basicClip(main != 0 ? main : offhand, 0);
        else if (skill.type() == 2) clip = rangedClip(clip, main, offhand);
        return new int[]{clip > 0 ? clip : -1, -1, -1};
    }

    /**
     * The battle stance: a main item whose row names a stance clip (detail above 0) uses it;
     * otherwise the clip just before the swing pair of the main weapon, or of the offhand when
     * the main hand is empty. Example: a sword (kind 21, swings 0x21 and 0x22) stands in 0x20.
     */
    static int battleIdle(int main, int offhand, int detail) {
        if (detail > 0) return detail;
        return WorldCombat.basicClip(main != 0 ? main : offhand, 0) - 1;
    }
}
