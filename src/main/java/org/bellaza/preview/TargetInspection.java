/*
 * Tracks the health and active effects of nearby actors and of one selected target, and runs a
 * paged drop-table request cycle, with every entry point synchronized on the instance. tick is
 * called periodically with the player's id, selection, zone and position; it polls the selected
 * target every half second through the sender and sends drop requests. health and accept store the
 * replies as immutable Actor snapshots, which healthActor and actor read back only while fresh.
 * accept applies its effect list to the actor whose health arrived last, so each effect reply must
 * follow its health reply. The updated callback runs after changes that affect the selected
 * target.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TargetInspection {
    /**
     * PAGE is the number of drop rows per page; SEARCH as dropTarget asks for drops by proto id
     * instead of by actor.
     */
    static final int PAGE = 40, SEARCH = -2, HOOK = 0xf5, DROP_HOOK = 0xf3;
    final WorldCombat.Sender sender;
    /**
     * Keeps insertion order, so health can evict the oldest-added actor once more than 64 are
     * cached.
     */
    final LinkedHashMap<Integer, Actor> actors = new LinkedHashMap<>();
    Runnable updated = () -> {};
    Map<Integer, ActiveEffects.Spec> catalog = Collections.emptyMap();
    /**
     * Effect ids from the last accept, reused by health when a status reply arrives for an actor
     * already marked as having one.
     */
    int[] lastSkills = new int[0];
    /**
     * accept attributes its effect list to this actor.
     */
    int lastHpActor = -1;
    int self = -1, selected = -1, zone = -1, position = -1, dropTarget = -1, dropProto, dropOffset;
    boolean enabled, dropDirty, dropPending;
    int pendingActor, pendingProto;
    /**
     * nextStatus is when the next target poll is due; dropSent is when the last drop request went
     * out, used for the 0.35 s throttle and the 3 s timeout.
     */
    double nextStatus, dropSent;
    Drops drops;
    List<Drop> allDrops;
    DropGroups groups;

    TargetInspection(WorldCombat.Sender sender) {
        this.sender = sender;
    }

    /**
     * Clears cached actors and drop state, but keeps self, zone, position and enabled.
     */
    synchronized void sceneChanged() {
        actors.clear();
        lastSkills = new int[0];
        selected = -1;
        lastHpActor = -1;
        nextStatus = 0;
        dropPending = false;
        closeDrops();
        updated.run();
    }

    /**
     * On a new selection the actor's snapshot survives only if younger than 2.5 s, and it is
     * re-marked as not being a status reply. This stops health from attaching stale lastSkills
     * until a new status reply arrives.
     */
    synchronized void select(int actor, double now) {
        if (selected != actor) {
            selected = actor;
            Actor old = actors.get(actor);
            if (old != null)
                if (now - old.received > 2.5) actors.remove(actor);
                else actors.put(actor, new Actor(old.id, old.hp, old.max, old.type, old.effects, old.received, old.ready, false));
            closeDrops();
            nextStatus = now + 0.5;
            updated.run();
        }
    }

    /**
     * changed is read before select updates selected; a newly chosen target gets the target
     * message twice, a repeated one once.
     */
    synchronized void request(int actor, double now) throws IOException {
        boolean changed = selected != actor;
        select(actor, now);
        sender.send(CombatWire.target(actor));
        if (changed) sender.send(CombatWire.target(actor));
        nextStatus = now + 0.5;
    }

    /**
     * The groups are rebuilt from each new source, and acceptDrops uses them to expand raw rows.
     */
    synchronized void catalog(Map<Integer, ActiveEffects.Spec> specs, CombatCatalog.Source source) {
        catalog = specs;
        groups = new DropGroups(source);
    }

    /**
     * Duplicate ids keep their first position but take the last value. Ids missing from the
     * catalog get tint 0 and count as buffs.
     */
    List<Effect> effects(int[] skills) {
        LinkedHashMap<Integer, Effect> out = new LinkedHashMap<>();
        for (int id : skills) {
            ActiveEffects.Spec spec = catalog.get(id);
            out.put(id, new Effect(id, tint(spec), spec == null || spec.buff));
        }
        return new ArrayList<>(out.values());
    }

    /**
     * Only the selected actor is returned, and only within 2.5 s of its last update; a snapshot
     * received at 10.0 is visible until 12.5.
     */
    synchronized Actor healthActor(int actor, double now) {
        Actor value = actors.get(actor);
        return actor == selected && value != null && now - value.received <= 2.5 ? value : null;
    }

    /**
     * Also waits for the ready time; a ready of positive infinity hides the actor until a status
     * reply or effect list makes it ready.
     */
    synchronized Actor actor(int actor, double now) {
        Actor value = healthActor(actor, now);
        return value == null || !(now >= value.ready) ? null : value;
    }

    /**
     * Only cached actors are zeroed, with their effects cleared and ready set to now; updated runs
     * either way.
     */
    synchronized void died(int actor, double now) {
        Actor old = actors.get(actor);
        if (old != null) actors.put(actor, new Actor(actor, 0, old.max, old.type, Collections.emptyList(), now, now));
        updated.run();
    }

    /**
     * Resetting nextStatus to 0 lets the next poll go out without the half-second wait.
     */
    synchronized void revived(int actor) {
        actors.remove(actor);
        if (lastHpActor == actor) lastHpActor = -1;
        if (selected == actor) {
            selected = -1;
            nextStatus = 0;
        }
        updated.run();
    }

    /**
     * The player's own id is ignored. A first update without a status reply is stored with
     * infinite ready, which hides it from actor() until accept or a status reply follows. hp 0
     * always clears effects and makes the actor ready.
     */
    synchronized void health(int actor, int hp, int max, int type, int status, double now) {
        if (actor == self) return;
        lastHpActor = actor;
        Actor old = actors.get(actor);
        List<Effect> effects = status == 1 && old != null && old.statusReply ? effects(lastSkills) : old == null ? Collections.emptyList() : old.effects;
        actors.put(actor, new Actor(actor, hp, max, type, hp == 0 ? Collections.emptyList() : effects, now, hp == 0 ? now : old != null && old.ready <= now || status == 1 && old != null && old.statusReply ? now : Double.POSITIVE_INFINITY, status == 1 || old != null && old.statusReply));
        while (actors.size() > 64) actors.remove(actors.keySet().iterator().next());
        if (actor == selected) updated.run();
    }

    /**
     * The body is a byte that must be 1, a count byte, then that many u32 effect ids, each above
     * zero or an IOException is thrown.
     */
    synchronized void accept(KoConnection.Reader reader, double now) throws IOException {
        if (reader.u8() != 1) return;
        int count = reader.u8();
        int[] skills = new int[count];
        for (int i = 0; i < count; ++i) {
            skills[i] = (int) reader.u32();
            if (skills[i] <= 0) throw new IOException("Geçersiz hedef etkisi");
        }
        reader.end();
        lastSkills = skills;
        Actor actor = actors.get(lastHpActor);
        // The seven-argument constructor marks the snapshot as a status reply and ready now.
        if (actor != null)
            actors.put(actor.id, new Actor(actor.id, actor.hp, actor.max, actor.type, actor.hp == 0 ? Collections.emptyList() : effects(skills), now, now));
        if (lastHpActor == selected) updated.run();
    }

    /**
     * The same target and proto with a nonzero offset only re-slices the cached rows. Any other
     * call, including offset 0, drops the cache and sets dropDirty so tick refetches. Negative
     * offsets become 0.
     */
    synchronized void openDrops(int actor, int proto, int offset) {
        if (actor != dropTarget || proto != dropProto || offset == 0) {
            allDrops = null;
            dropDirty = true;
        }
        dropTarget = actor;
        dropProto = proto;
        dropOffset = Math.max(0, offset);
        drops = null;
        if (allDrops != null) page();
    }

    synchronized void closeDrops() {
        dropTarget = -1;
        dropDirty = false;
        allDrops = null;
        drops = null;
    }

    /**
     * Only called under the lock. start is clamped, so an offset past the end gives an empty page;
     * with 95 rows and offset 80 it holds rows 80 to 94, with total 95.
     */
    void page() {
        // Slices the current page out of the full, locally kept drop table.
        int start = Math.min(dropOffset, allDrops.size());
        drops = new Drops(dropTarget, allDrops.size(), start, new ArrayList<>(allDrops.subList(start, Math.min(start + PAGE, allDrops.size()))), "");
    }

    /**
     * The whole body is parsed and checked before relevance is tested. The count is limited to
     * 256, and rate is in hundredths of a percent, so 2500 becomes 25.0.
     */
    synchronized void acceptDrops(KoConnection.Reader reader, double now) throws IOException {
        if (reader.u8() != 1) return;
        int proto = reader.u16();
        long count = reader.u32();
        if (count > 256) throw new IOException("Geçersiz drop satır sayısı");
        List<Drop> drops = new ArrayList<>();
        for (int i = 0; i < count; ++i) {
            long id = reader.u32();
            int rate = reader.u16();
            if (id == 0 || rate > 10_000) throw new IOException("Geçersiz drop oranı");
            drops.add(new Drop(id, rate / 100d, false));
        }
        reader.end();
        // The leading u16 is matched against pendingProto; 0 means the server has no drops for the
        // target.
        if (!dropPending || proto != pendingProto && proto != 0) return;
        dropPending = false;
        // Pending is cleared even when the view has moved to another target since the request;
        // such a reply is then discarded.
        if (dropTarget != pendingActor || dropProto != pendingProto) return;
        if (proto == 0) {
            this.drops = new Drops(dropTarget, 0, 0, new ArrayList<>(), "Bu hedef için drop bilgisi yok.");
            return;
        }
        allDrops = groups != null ? groups.expand(drops, proto) : drops;
        page();
    }

    /**
     * Any change of self, zone or position empties the caches. select runs before this.selected is
     * assigned so that it sees the change.
     */
    synchronized void tick(int self, int selected, int zone, int position, double now) throws IOException {
        if (!enabled) return;
        boolean moved = this.self != self || this.zone != zone || this.position != position;
        if (moved) {
            actors.clear();
            lastHpActor = -1;
            closeDrops();
        }
        boolean changed = this.selected != selected || moved;
        if (this.selected != selected) select(selected, now);
        if (changed) nextStatus = now;
        this.self = self;
        this.selected = selected;
        this.zone = zone;
        this.position = position;
        if (selected >= 0 && selected != self && now >= nextStatus) {
            nextStatus = now + .5;
            sender.send(CombatWire.target(selected));
            if (changed) sender.send(CombatWire.target(selected));
        }
        // After 3 s without a reply the request is given up, and an error shows only if the same
        // target is still open.
        if (dropPending && now - dropSent > 3) {
            dropPending = false;
            if (dropTarget == pendingActor) {
                drops = new Drops(dropTarget, 0, 0, new ArrayList<>(), "Drop bilgisi alınamadı. Tekrar deneyebilirsin.");
                dropDirty = false;
            }
        }
        // SEARCH requests need a positive proto. The pending fields set here are what acceptDrops
        // matches replies against.
        if (dropDirty && !dropPending && (dropTarget >= 0 || dropTarget == SEARCH && dropProto > 0) && now - dropSent >= .35) {
            dropDirty = false;
            dropPending = true;
            pendingActor = dropTarget;
            pendingProto = dropProto;
            dropSent = now;
            sender.send((dropTarget == SEARCH ? new KoConnection.Writer().u8(0xe9).u8(DROP_HOOK).u8(0).u8(1).u32(dropProto) : new KoConnection.Writer().u8(0xe9).u8(DROP_HOOK).u8(0).u8(0).u32(dropTarget)).toByteArray());
        }
    }

    /**
     * Returns 0 for unknown specs and buffs, which priority treats as having no tint.
     */
    static int tint(ActiveEffects.Spec spec) {
        if (spec == null || spec.buff) return 0;
        if (spec.kind == 3) return 3;
        return switch (spec.category) {
            case 1 -> 1;
            case 2, 4, 13, 14, 18, 45, 53 -> 2;
            case 5, 6, 22, 28, 40, 43, 47, 52, 160 -> spec.periodicDamage ? 3 : 4;
            default -> spec.periodicDamage ? 3 : spec.speed < 100 ? 4 : 5;
        };
    }

    /**
     * The lowest nonzero value wins: priority(0, 4) is 4 and priority(4, 2) is 2.
     */
    static int priority(int current, int candidate) {
        if (current == 0) return candidate;
        if (candidate == 0) return current;
        return Math.min(current, candidate);
    }

    static final class Actor {
        final int id, hp, max, type;
        final List<Effect> effects;
        final double received, ready;
        final boolean statusReply;

        Actor(int id, int hp, int max, int type, List<Effect> effects, double received, double ready) {
            this(id, hp, max, type, effects, received, ready, true);
        }

        Actor(int id, int hp, int max, int type, List<Effect> effects, double received, double ready, boolean statusReply) {
            this.statusReply = statusReply;
            this.id = id;
            this.hp = hp;
            this.max = max;
            this.type = type;
            this.effects = Collections.unmodifiableList(effects);
            this.received = received;
            this.ready = ready;
        }

        int tint() {
            int result = 0;
            for (Effect effect : effects) result = priority(result, effect.tint);
            return result;
        }

        /**
         * True once two or more effects have a nonzero tint.
         */
        boolean blink() {
            int known = 0;
            for (Effect effect : effects)
                if (effect.tint > 0 && ++known > 1) return true;
            return false;
        }
    }

    static final class Effect {
        final int id, tint;
        final boolean buff;

        Effect(int id, int tint, boolean buff) {
            this.id = id;
            this.tint = tint;
            this.buff = buff;
        }
    }

    static final class Drops {
        final int target, total, offset;
        final List<Drop> rows;
        final String error;

        Drops(int target, int total, int offset, List<Drop> rows, String error) {
            this.target = target;
            this.total = total;
            this.offset = offset;
            this.rows = Collections.unmodifiableList(rows);
            this.error = error;
        }
    }

    static final class Drop {
        final long id;
        final double percent;
        final List<Long> members;

        /**
         * Creates a row with no members.
         */
        Drop(long id, double percent, boolean group) {
            this(id, percent, Collections.emptyList());
        }

        Drop(long id, double percent, List<Long> members) {
            this.id = id;
            this.percent = percent;
            this.members = Collections.unmodifiableList(new ArrayList<>(members));
        }

        /**
         * Ids below this bound are treated as groups.
         */
        boolean group() {
            return id < 100_000_000L;
        }

        /**
         * The pick rotates through the members by seed plus slot: with 3 members, seed 7 and slot
         * 1 it returns index 2. It returns 0 when there are no members or the slot is past the
         * last one.
         */
        long preview(long seed, int slot) {
            return members.isEmpty() || slot >= members.size() ? 0 : members.get((int) ((seed + slot) % members.size()));
        }
    }
}
