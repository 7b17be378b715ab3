/*
 * Tracks one timed collection event from incoming packets and lets readers take consistent copies
 * of it. accept decodes command 100 packets and command 233 packets whose first byte is HOOK. Each
 * update builds a modified Data and swaps it in whole, bumping revision so readers can detect
 * changes. preview asks, through the sender, for the reward group behind a slot holding RANDOM,
 * and action 6 keeps a group answer only for a slot requested that way. Every entry point
 * synchronizes on the instance, and a published Data is never mutated.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CollectionRaceState {
    static final int HOOK = 175;
    static final long RANDOM = 900004000L;
    /**
     * Maps a slot to the time of its last group request. It throttles repeats and marks which
     * group answers are expected, and it is cleared whenever an event starts or ends.
     */
    private final Map<Integer, Double> pending = new HashMap<>();
    private Data data = new Data();
    final WorldCombat.Sender sender;
    /**
     * Time of the last event start or end, starting at -100.
     */
    double lastEvent = -100.0;

    CollectionRaceState(WorldCombat.Sender sender) {
        this.sender = sender;
    }

    /**
     * Returns a copy so callers cannot alter the published state; the lists inside are shared but
     * unmodifiable.
     */
    synchronized Data snapshot() {
        return data.copy();
    }

    /**
     * Sends nothing unless the event is active with time left, the slot is 0–9 and holds RANDOM,
     * and its group is not yet known. Requests are throttled to one per 5 seconds per slot: a
     * request at 10.0 blocks one at 13.0 and allows one at 15.0.
     */
    synchronized void preview(int slot, double now) throws IOException {
        Data current = data;
        if (!current.active || current.seconds(now) == 0L || slot < 0 || slot >= 10
                || current.rewards[slot] == null || current.rewards[slot].id != RANDOM) return;
        if (current.groups.containsKey(slot)) return;
        Double last = pending.get(slot);
        if (last != null && now - last < 5.0) return;
        sender.send(new KoConnection.Writer().u8(233).u8(HOOK).u8(6).u8(slot).toByteArray());
        // Recorded only after send returns, so a send that throws leaves the slot free to be
        // requested again at once.
        pending.put(slot, now);
    }

    /**
     * Returns false only for packets it does not handle. A recognised packet returns true even
     * when ignored, and malformed bodies surface as IOException from the reader or the checks
     * below.
     */
    synchronized boolean accept(int command, KoConnection.Reader body, double now) throws IOException {
        // The 97 bytes are the marker byte 10, ten 8-byte id/count pairs and 16 skipped trailing
        // bytes. Pairs with a zero id or count are dropped, and the rest get rate 100.
        if (command == 100 && body.remaining() == 97 && (body.data[body.offset] & 0xff) == 10) {
            body.u8();
            List<Reward> rewards = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                long id = body.u32();
                long count = body.u32();
                if (id != 0L && count != 0L) rewards.add(new Reward(id, count, 100));
            }
            body.skip(16);
            body.end();
            Data next = data.copy();
            next.received = Collections.unmodifiableList(rewards);
            next.receipt++;
            next.revision++;
            data = next;
            return true;
        }
        // Peeks at the first byte without consuming it, so packets for other hooks fall through
        // with false.
        if (command != 233 || body.remaining() == 0 || (body.data[body.offset] & 0xff) != HOOK) return false;
        body.u8();
        int action = body.u8();
        Data next = data.copy();
        // Actions 0 and 1 replace the whole state. The event counter advances unless action 1
        // arrives while an event is active: with event 3 active, action 1 keeps 3 and action 0
        // makes 4. Revision and receipt carry over, received carries over only for action 1, and
        // action 0 zeroes kills.
        if (action == 0 || action == 1) {
            next = new Data();
            next.event = data.event + ((action != 0 && data.active) ? 0 : 1);
            next.revision = data.revision;
            next.receipt = data.receipt;
            if (action == 1) next.received = data.received;
            for (int i = 0; i < 3; i++) {
                next.proto[i] = body.u16();
                next.target[i] = body.u16();
                next.kills[i] = action == 1 ? body.u16() : 0;
            }
            for (int i = 0; i < 10; i++) {
                next.rewards[i] = new Reward(body.u32(), body.u32(), body.u8());
            }
            long duration = body.u32();
            next.completed = body.u16();
            next.limit = body.u16();
            next.nation = body.u8();
            next.name = WireNames.display(body.string(1024)).trim();
            next.zone = body.u8();
            body.end();
            // Duration counts seconds from now, and a zero duration starts the event inactive.
            next.endsAt = now + duration;
            next.active = duration > 0;
            pending.clear();
            lastEvent = now;
        } else if (action == 2) {
            // The first u16 is read and discarded.
            body.u16();
            int[] kills = new int[3];
            for (int i = 0; i < 3; i++) kills[i] = body.u16();
            body.end();
            // Progress that arrives before any event, or after one was hidden and ended, is
            // consumed without a revision change.
            if (next.event == 0 || next.hidden && !next.active) return true;
            next.kills = kills;
        } else if (action == 3) {
            int completed = body.u16();
            int limit = body.u16();
            body.end();
            if (next.event == 0) return true;
            next.completed = completed;
            next.limit = limit;
        } else if (action == 4) {
            body.end();
            next.active = false;
            next.hidden = true;
            pending.clear();
            lastEvent = now;
        } else if (action == 5) {
            body.end();
            next.hidden = true;
        } else if (action == 7) {
            int[] proto = new int[3], target = new int[3], kills = new int[3];
            for (int i = 0; i < 3; i++) {
                proto[i] = body.u16();
                target[i] = body.u16();
                kills[i] = body.u16();
            }
            body.end();
            if (next.event == 0) return true;
            next.proto = proto;
            next.target = target;
            next.kills = kills;
        } else if (action == 6) {
            int slot = body.u8();
            int kind = body.u16();
            long count = body.u32();
            if (slot >= 10 || kind != 2 || count > 4096L) throw new IOException("Geçersiz CR ödül grubu");
            List<Reward> rewards = new ArrayList<>();
            for (long i = 0; i < count; i++) {
                long id = body.u32();
                int rate = body.u16();
                long itemCount = body.u32();
                if (id != 0L) rewards.add(new Reward(id, itemCount, rate));
            }
            if (body.u8() != 2) throw new IOException("Geçersiz CR ödül kuyruğu");
            body.end();
            if (!next.active || !pending.containsKey(slot) || next.rewards[slot] == null
                    || next.rewards[slot].id != RANDOM) return true;
            next.groups.put(slot, Collections.unmodifiableList(rewards));
            pending.remove(slot);
        } else {
            // Unknown actions are drained and counted as handled without changing state.
            body.skip(body.remaining());
            return true;
        }
        // Every stored change bumps revision exactly once.
        next.revision++;
        data = next;
        return true;
    }

    static final class Reward {
        final long id;
        final long count;
        final int rate;
        Reward(long id, long count, int rate) {
            this.id = id;
            this.count = count;
            this.rate = rate;
        }
    }

    /**
     * Other rates are capped at 100, so a rate of 150 shows as 100.
     */
    static int displayRate(Reward reward) {
        // A few fixed reward ids and rewards without a rate are shown as 100%.
        return reward.id == 900000000L || reward.id == 900001000L
                || reward.id == 900002000L || reward.rate == 0 ? 100 : Math.min(100, reward.rate);
    }

    static final class Data {
        boolean active;
        boolean hidden;
        String name = "";
        String message = "";
        int zone;
        int nation;
        int completed;
        int limit;
        int revision;
        int event;
        int[] proto = new int[3];
        int[] target = new int[3];
        int[] kills = new int[3];
        /**
         * Ten slots, null until a start packet (action 0 or 1) fills all of them.
         */
        Reward[] rewards = new Reward[10];
        /**
         * Reward groups fetched for RANDOM slots, keyed by slot.
         */
        Map<Integer, List<Reward>> groups = new HashMap<>();
        double endsAt;
        long receipt;
        List<Reward> received = Collections.emptyList();

        /**
         * The arrays and the groups map are copied, so edits to the copy never reach the original.
         * Reward objects and the lists are shared; Reward fields are final and the lists stored
         * here are unmodifiable.
         */
        Data copy() {
            Data copy = new Data();
            copy.active = active;
            copy.hidden = hidden;
            copy.name = name;
            copy.message = message;
            copy.zone = zone;
            copy.nation = nation;
            copy.completed = completed;
            copy.limit = limit;
            copy.revision = revision;
            copy.event = event;
            copy.proto = proto.clone();
            copy.target = target.clone();
            copy.kills = kills.clone();
            copy.rewards = rewards.clone();
            copy.groups = new HashMap<>(groups);
            copy.endsAt = endsAt;
            copy.receipt = receipt;
            copy.received = received;
            return copy;
        }

        /**
         * Remaining whole seconds, rounded up and never negative: endsAt 10.2 at now 9.0 gives 2,
         * and any time past endsAt gives 0.
         */
        long seconds(double now) {
            return Math.max(0L, (long) Math.ceil(endsAt - now));
        }
    }
}
