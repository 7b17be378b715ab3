/*
 * The client half of the Genie: while GenieState says it runs, WorldCombat hands each frame to
 * tick instead of its own auto-attack. The runtime hunts monsters around the point where the Genie
 * started: it picks the nearest living hostile monster within the options' range (skipping those
 * too many levels above the character, by the levels of live/npcs.tsv), uses the bar slots the
 * options enable (own-use slots at the HP threshold, attack slots whenever ready), and otherwise
 * walks up and attacks with the weapon. lifecycle runs every combat frame: it notices starts and
 * stops and asks the server to stop on death, a zone change or a minute without prey, keeping the
 * reason in stopReason. All methods run under the WorldCombat lock.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Automatic hunting driven from WorldCombat's frame while the Genie runs. */
final class GenieRuntime {
    /** Seconds without a target before the Genie is stopped. */
    static final double IDLE_LIMIT = 60;

    final WorldCombat combat;
    final GenieState state;
    /** Monster level by prototype; empty when the table can't be read, which disables levelGap. */
    final Map<Integer, Integer> levels = new HashMap<>();
    String stopReason = "";
    boolean active, moving;
    int zone, target = -1, optionsRevision = -1;
    float homeX, homeZ;
    double idleSince, nextSkill;
    GenieState.Options options = new GenieState.Options();

    GenieRuntime(WorldCombat combat, GenieState state, CombatCatalog.Source source) {
        this.combat = combat;
        this.state = state;
        try {
            // Columns: kind (1 monster), prototype, role, level, zone, name.
            for (String[] row : CombatCatalog.read(source.open("live/npcs.tsv")))
                if (row.length > 3 && row[0].equals("1")) levels.put(Integer.parseInt(row[1]), Integer.parseInt(row[3]));
        } catch (IOException | RuntimeException unreadable) {
            levels.clear();
        }
    }

    GenieState.Options options() {
        if (optionsRevision != state.revision) { optionsRevision = state.revision; options = state.options(); }
        return options;
    }

    /** Start and stop bookkeeping, then the local reasons to stop. */
    void lifecycle(double now) throws IOException {
        boolean running = state.running();
        if (running && !active) start(now);
        else if (!running && active) finish();
        if (!running || state.pending) return;
        WorldSession.Snapshot s = combat.state;
        String reason = s.hp <= 0 ? "Karakter öldü" : s.zone != zone ? "Bölge değişti"
                : now - idleSince > IDLE_LIMIT ? "Yakında av yok" : "";
        if (reason.isEmpty()) return;
        stopReason = reason;
        state.request(false, s, now);
        combat.say("Genie duruyor · " + reason, now);
    }

    void start(double now) throws IOException {
        active = true; stopReason = ""; target = -1; idleSince = now; nextSkill = now;
        zone = combat.state.zone; homeX = combat.x; homeZ = combat.z;
        combat.cancel(now);
        GenieState.Options o = options();
        float longest = 0;
        int[] thresholds = o.slots[combat.barPage];
        for (int slot = 0; slot < GenieState.SLOTS; slot++) {
            CombatCatalog.Skill skill = thresholds[slot] == 0 ? null : combat.catalog.resolve(combat.bar[slot]);
            if (skill != null && !own(skill)) longest = Math.max(longest, combat.skillRange(skill));
        }
        combat.port.genieRange(reach(), longest, o.range);
    }

    void finish() {
        active = false; target = -1;
        combat.genieCasting = false; combat.genieTarget = -2;
        halt();
    }

    /** Potions, self and friendly skills are used on the character itself. */
    static boolean own(CombatCatalog.Skill skill) { return skill.potion() || skill.self() || skill.friendly(); }

    float reach() {
        return Math.max(.5f, combat.catalog.weapon(combat.state)[1] / 10f) + combat.rangeBonus();
    }

    /** One frame of hunting; WorldCombat calls it only while the Genie runs. */
    void tick(double now) throws IOException {
        WorldSession.Snapshot s = combat.state;
        if (!active || state.pending || s.hp <= 0) { halt(); return; }
        GenieState.Options o = options();
        int[] thresholds = o.slots[combat.barPage];
        int hp = s.maxHp <= 0 ? 100 : s.hp * 100 / s.maxHp;
        boolean free = now >= nextSkill && combat.pending == null;
        // Own-use slots come first, so a low character heals before it attacks.
        if (free) for (int slot = 0; slot < GenieState.SLOTS; slot++) {
            CombatCatalog.Skill skill = thresholds[slot] == 0 ? null : combat.catalog.resolve(combat.bar[slot]);
            if (skill != null && own(skill) && hp <= thresholds[slot] && ready(skill, now)) {
                cast(slot, s.socketId, now); return;
            }
        }
        float[] item = target < 0 ? null : combat.npc(target);
        if (item == null || !combat.hostile(target) || combat.dead.contains(target)) {
            target = pick();
            item = target < 0 ? null : combat.npc(target);
            if (item == null) {
                target = -1;
                // Without prey the character walks back to where the Genie started.
                if (Math.hypot(combat.x - homeX, combat.z - homeZ) > 2) move(homeX, homeZ); else halt();
                return;
            }
            combat.select(target);
        }
        idleSince = now;
        float distance = (float) Math.hypot(item[2] - combat.x, item[3] - combat.z);
        if (free) for (int slot = 0; slot < GenieState.SLOTS; slot++) {
            CombatCatalog.Skill skill = thresholds[slot] == 0 ? null : combat.catalog.resolve(combat.bar[slot]);
            if (skill != null && !own(skill) && distance <= combat.skillRange(skill) && ready(skill, now)) {
                halt(); cast(slot, target, now); return;
            }
        }
        float reach = reach() + combat.bodyRange(target);
        if (distance > reach) { move(item[2], item[3]); return; }
        halt();
        if (now < combat.nextAttack || combat.pending != null) return;
        int[] weapon = combat.catalog.weapon(s);
        combat.stopForAction();
        combat.sender.send(CombatWire.attack(target, Math.max(100, weapon[0] + 10),
                Math.max(0, Math.round((distance - combat.bodyRange(target)) * 10))));
        combat.port.basicAttack(-1, new int[]{WorldCombat.basicClip(weapon[2], combat.swing++), -1, -1});
        combat.nextAttack = now + Math.max(.9, weapon[0] / 100.0);
    }

    boolean ready(CombatCatalog.Skill skill, double now) {
        return combat.unavailable(skill, now).isEmpty() && !combat.animationBlocked(skill);
    }

    /** genieCasting lets use() through the Genie lock; genieTarget names the intended actor. */
    void cast(int slot, int actor, double now) throws IOException {
        nextSkill = now + .3;
        combat.genieCasting = true; combat.genieTarget = actor;
        try { combat.use(combat.bar[slot], now); }
        finally { combat.genieCasting = false; }
    }

    /**
     * The nearest living hostile monster (metadata kind 1) within range of the start point;
     * monsters more than levelGap levels above the character are skipped when levelGap is set.
     */
    int pick() {
        WorldSession.Snapshot s = combat.state;
        GenieState.Options o = options();
        int best = -1; double bestDistance = Double.POSITIVE_INFINITY;
        for (int i = 0; i + 7 < s.npcs.length; i += 8) {
            int id = (int) s.npcs[i];
            if (s.npcs[i + 5] == 0 || combat.npcKind(id) != 1 || !combat.hostile(id) || combat.manualSelect(id)) continue;
            if (Math.hypot(s.npcs[i + 2] - homeX, s.npcs[i + 3] - homeZ) > o.range) continue;
            if (o.levelGap > 0 && level(id) - s.level > o.levelGap) continue;
            double distance = Math.hypot(s.npcs[i + 2] - combat.x, s.npcs[i + 3] - combat.z);
            if (distance < bestDistance) { bestDistance = distance; best = id; }
        }
        return best;
    }

    /** Level of an actor by its metadata prototype; 0 when unknown. */
    int level(int id) {
        int[] metadata = combat.state.npcMetadata;
        for (int i = 0; i + 2 < metadata.length; i += 3)
            if (metadata[i] == id) return levels.getOrDefault(metadata[i + 1], 0);
        return 0;
    }

    /** Heads for the point, through the scene's navigation when it offers a next waypoint. */
    void move(float x, float z) {
        float[] next = combat.port.genieNavigation(new float[]{combat.x, combat.z, x, z});
        if (next != null && next.length >= 2) { x = next[0]; z = next[1]; }
        combat.port.genieMove(x, z, combat.manual, combat.speed);
        moving = true;
    }

    void halt() {
        if (!moving) return;
        moving = false;
        combat.port.genieMove(combat.x, combat.z, combat.manual, 0);
    }

    /** A death of the current prey (0x08 result 2 or 0x11) frees the runtime to pick the next. */
    void accept(int[] event, double now) {
        if (event.length > 3 && event[0] == 8 && event[3] == 2 && event[2] == target
                || event.length > 1 && event[0] == 17 && event[1] == target) target = -1;
    }
}
