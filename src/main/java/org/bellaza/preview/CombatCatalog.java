/*
 * The combat data the world reads once per process: items (live/items.tsv through ItemCatalog),
 * skills (live/skills.tsv), timed effect specs (live/buff-effects.tsv through ActiveEffects) and
 * the names and roles of monsters and NPCs (live/npcs.tsv). Every table is tab-separated text
 * read by read(), where blank lines and lines starting with '#' are skipped. A weapon is an item
 * whose row has an attack delay; weapon() gives the equipped one's delay, range and kind.
 */
package org.bellaza.preview;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CombatCatalog {
    /** Opens a game data file by its relative path, as PatchAssets.open does. */
    interface Source { InputStream open(String path) throws IOException; }

    /**
     * Set from the "lower-nova" setting: skills that name a lower nova effect show it in place
     * of their release effect.
     */
    static volatile boolean lowerNova;

    /** Bare hands: one attack a second at a reach of one unit, kind 0. */
    private static final int[] UNARMED = {100, 10, 0};

    final ItemCatalog items;
    /** Keyed by skill id, in file order. */
    final Map<Integer, Skill> skills;
    /** Timed effect specs by id; the id of a skill's effect is the skill id. */
    final Map<Integer, ActiveEffects.Spec> timed;
    /** NPC role (the NPC table's type) by NPC prototype. */
    final Map<Integer, Integer> npcRoles = new HashMap<>();
    private final Map<Integer, String> monsterNames = new HashMap<>();
    private final Map<Integer, String> npcNames = new HashMap<>();

    CombatCatalog(Source source) throws IOException {
        items = new ItemCatalog(source);
        Map<Integer, Skill> loaded = new LinkedHashMap<>();
        for (String[] row : read(source.open("live/skills.tsv"))) {
            Skill skill = new Skill(row);
            loaded.put(skill.id(), skill);
        }
        skills = Collections.unmodifiableMap(loaded);
        timed = Collections.unmodifiableMap(new ActiveEffects(source).catalog);
        // Columns: kind (1 monster, 2 NPC), prototype, role, level, zone, name.
        for (String[] row : read(source.open("live/npcs.tsv"))) {
            int proto = Integer.parseInt(row[1]);
            if (row[0].equals("1")) monsterNames.put(proto, row[5]);
            else {
                npcNames.put(proto, row[5]);
                npcRoles.put(proto, Integer.parseInt(row[2]));
            }
        }
    }

    /**
     * Reads tab-separated rows and closes the stream. Fields keep their spaces; a trailing '\r'
     * is dropped, and blank lines and '#' comment lines are skipped.
     */
    static List<String[]> read(InputStream input) throws IOException {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
                if (line.isEmpty() || line.startsWith("#")) continue;
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    /**
     * A bar token: a positive token is a skill id, a negative one the negated id of an item whose
     * skill is used. Null when nothing matches.
     */
    Skill resolve(int token) {
        if (token >= 0) return skills.get(token);
        ItemCatalog.Row item = items.get(-(long) token);
        return item == null ? null : skills.get(item.skill);
    }

    /** The kind of a weapon item, 0 for anything that is not a weapon. */
    int weaponKind(long itemId) {
        ItemCatalog.Row row = items.get(itemId);
        return row != null && row.details[0] > 0 ? row.kind : 0;
    }

    /**
     * {attack delay in hundredths of a second, reach in tenths, kind} of the weapon in the main
     * hand (slot 6), else in the other hand (slot 8), else UNARMED.
     */
    int[] weapon(WorldSession.Snapshot state) {
        for (int slot : new int[] {6, 8}) {
            WorldSession.Item item = state.items[slot];
            if (item == null || weaponKind(item.id) == 0) continue;
            ItemCatalog.Row row = items.get(item.id);
            return new int[] {row.details[0], row.details[1], row.kind};
        }
        return UNARMED.clone();
    }

    boolean hasWeapon(WorldSession.Snapshot state) {
        return state.items[6] != null && weaponKind(state.items[6].id) != 0
                || state.items[8] != null && weaponKind(state.items[8].id) != 0;
    }

    /** kind 1 names a monster prototype, any other kind an NPC one. */
    String npcName(int proto, int kind) {
        String name = (kind == 1 ? monsterNames : npcNames).get(proto);
        return name != null ? name : (kind == 1 ? "Mob #" : "NPC #") + proto;
    }

    /** The ids of the class's own skills, ascending, for the renderer to warm their effects. */
    int[] warmEffects(int classId) {
        return skills.keySet().stream().filter(id -> id / 1000 == classId)
                .mapToInt(Integer::intValue).sorted().toArray();
    }

    /**
     * One row of live/skills.tsv. v holds the numeric columns 0 to 29:
     * 0 id, 1 level (tree 0 and items) or book points needed, 2 tree (0 basic, 5 to 8 books),
     * 3 mana cost, 4 health cost, 5 type (1 melee, 2 archery, 3 magic, 4 buff, 5 cure, 9 other),
     * 6 consumed item, 7 release clip, 8 cast time and 9 cooldown in tenths of a second,
     * 10 style (1 melee, 2 magic, 3 and 4 repeated impacts), 11 range, 12 target
     * (0 enemy, 1 self, 2 friend or self, 3 friend, 4 party member, 6 area at self, 11 area with
     * the player's position, 13 area at the impact point, 15 chosen ground, 25 dead friend),
     * 13 cast clip, 14 flight effect, 15 flight speed, 16 arrows shot, 17 arrows needed,
     * 18 archery range percent, 19 speed value, 20 movement buff removed by phase 5, 21 charge
     * effect, 22 release effect, 23 target effect, 24 area radius, 25 area range, 26 and 27 self
     * effect parts, 28 target effect part, 29 lower nova effect. Then the flags (comma-separated
     * words, "-" for none), the name and the description.
     */
    static final class Skill {
        final int[] v = new int[30];
        final String name, description;
        final int selfPart, selfPart2, targetPart, endAnimation, arrowCount, requiredArrows;
        final int rangePercent;
        final float flightSpeed;
        final List<String> flags;

        Skill(String[] row) {
            for (int i = 0; i < v.length; i++) v[i] = Integer.parseInt(row[i].trim());
            flags = row[30].equals("-") ? Collections.emptyList() : Arrays.asList(row[30].split(","));
            name = row[31];
            description = row.length > 32 ? row[32] : "";
            endAnimation = v[7];
            // A missing speed would make flights endless; 20 units a second stands in.
            flightSpeed = v[15] > 0 ? v[15] : 20f;
            arrowCount = Math.max(1, v[16]);
            requiredArrows = v[17];
            rangePercent = v[18] > 0 ? v[18] : 100;
            selfPart = v[26];
            selfPart2 = v[27];
            targetPart = v[28];
        }

        int id() { return v[0]; }
        int tree() { return v[2]; }
        int type() { return v[5]; }
        float castSeconds() { return v[8] / 10f; }
        float cooldown() { return v[9] / 10f; }
        boolean self() { return v[12] == 1; }
        boolean friendly() { return v[12] == 2 || v[12] == 3 || v[12] == 4 || v[12] == 25; }
        boolean groundSelectable() { return v[12] == 15; }
        boolean area() { return v[24] > 0; }
        float groundRadius() { return v[24]; }
        float groundRange() { return v[25] > 0 ? v[25] : v[11]; }
        boolean flying() { return v[14] > 0; }
        int flightFx() { return v[14]; }
        int targetFx() { return v[23]; }

        /** The lower nova effect stands in for the release effect while lowerNova is set. */
        int selfFx(int effect) {
            return lowerNova && v[29] > 0 && effect > 0 && effect == v[22] ? v[29] : effect;
        }

        boolean passive() { return flags.contains("passive"); }
        boolean minor() { return flags.contains("minor"); }
        boolean potion() { return flags.contains("potion"); }
        boolean requiresWeapon() { return flags.contains("weapon"); }
        boolean undying() { return flags.contains("undying"); }
        boolean summonFriend() { return flags.contains("summon"); }
        boolean instantSupport() { return flags.contains("instant"); }
        boolean instantSpeedBuff() { return flags.contains("speed"); }
        boolean hpBooster() { return flags.contains("booster"); }
        boolean blink() { return flags.contains("blink"); }
        boolean descent() { return flags.contains("descent"); }
        boolean warriorGround() { return flags.contains("ground"); }
        boolean quietWarriorAttack() { return flags.contains("quiet"); }

        /**
         * Item skills (ids from 450,000) need the character level in v[1]. Class skills belong
         * to the class id / 1000 and need the level (tree 0) or that many points in their book.
         */
        boolean unlocked(WorldSession.Snapshot state, int[] points) {
            if (id() >= 450_000) return state.level >= v[1];
            if (id() / 1000 != state.classId) return false;
            int tree = tree();
            return tree == 0 ? state.level >= v[1]
                    : tree > 0 && tree < points.length && points[tree] >= v[1];
        }
    }
}
