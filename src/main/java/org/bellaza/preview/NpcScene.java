/*
 * Tracks the NPCs and monsters in view by id, fed by the region list (28), info records (29),
 * in/out (10), moves (11) and deaths (17). A region list names every NPC in view: NPCs it leaves
 * out are dropped, and ids with no record yet come back as info requests (29, u16 count and u32
 * ids, 20 per packet). Info records for ids outside the region are parsed and dropped. Each change
 * bumps revision; snapshot, metadata, rules and objects give flat arrays for the screen and are
 * rebuilt only when revision moved. The map keeps at most 4096 NPCs, dropping the oldest. All
 * methods hold the object's lock because the UI's NPC work reads it from other threads.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** NPCs in view and the packets that keep them. */
final class NpcScene {
    static final int IN_OUT = 10, MOVE = 11, DEAD = 17, REGION = 28, INFO = 29;

    /** One NPC; records are replaced, never changed in place. */
    static final class Npc {
        int id, prototype, kind, look, nation, rule, object, objectState;
        boolean dead;
        float x, z, y, direction, speed;
        Npc copy() {
            Npc copy = new Npc(); copy.id = id; copy.prototype = prototype; copy.kind = kind; copy.look = look;
            copy.nation = nation; copy.rule = rule; copy.object = object; copy.objectState = objectState;
            copy.dead = dead; copy.x = x; copy.z = z; copy.y = y; copy.direction = direction; copy.speed = speed;
            return copy;
        }
    }

    private final Map<Integer, Npc> npcs = new LinkedHashMap<>();
    private final Set<Integer> region = new LinkedHashSet<>();
    volatile int revision;
    private int builtRevision = -1;
    private float[] rows = new float[0];
    private int[] metadata = new int[0], rules = new int[0], objects = new int[0];

    static boolean handles(int opcode) {
        return opcode == IN_OUT || opcode == MOVE || opcode == DEAD || opcode == REGION || opcode == INFO;
    }

    /**
     * The record after the id: u16 prototype, u8 kind (1 monster, 2 NPC), u16 look, u8 nation,
     * u16 rule, u8 state (3 dead), u16 x, u16 z, i16 y (tenths), i16 direction (degrees), u16
     * speed (tenths), u16 map object (0 none) and u8 object state.
     */
    static Npc info(KoConnection.Reader in, int id) throws IOException {
        Npc npc = new Npc(); npc.id = id;
        npc.prototype = in.u16(); npc.kind = in.u8(); npc.look = in.u16(); npc.nation = in.u8();
        npc.rule = in.u16(); npc.dead = in.u8() == 3;
        npc.x = in.u16() / 10f; npc.z = in.u16() / 10f; npc.y = (short) in.u16() / 10f;
        npc.direction = (short) in.u16() * (float) Math.PI / 180f; npc.speed = in.u16() / 10f;
        npc.object = in.u16(); npc.objectState = in.u8();
        if (npc.kind != 1 && npc.kind != 2) throw new IOException("Geçersiz NPC kaydı.");
        return npc;
    }

    /** Returns the info requests to send; other opcodes return an empty list. */
    synchronized List<byte[]> accept(int opcode, KoConnection.Reader in) throws IOException {
        List<byte[]> replies = new ArrayList<>();
        if (opcode == REGION) {
            int count = in.u16();
            if (count > 4096) throw new IOException("NPC bölge listesi çok büyük.");
            Set<Integer> ids = new LinkedHashSet<>();
            for (int i = 0; i < count; i++) ids.add((int) in.u32());
            in.end();
            region.clear(); region.addAll(ids);
            npcs.keySet().retainAll(ids);
            List<Integer> missing = new ArrayList<>();
            for (int id : ids) if (!npcs.containsKey(id)) missing.add(id);
            for (int i = 0; i < missing.size(); ) {
                int next = Math.min(i + 20, missing.size());
                KoConnection.Writer w = new KoConnection.Writer().u8(INFO).u16(next - i);
                while (i < next) w.u32(missing.get(i++));
                replies.add(w.toByteArray());
            }
            revision++;
        } else if (opcode == INFO) {
            int count = in.u16();
            if (count > 1000) throw new IOException("NPC kayıt listesi çok büyük.");
            // Merged only after every record parsed, so a bad record changes nothing.
            Map<Integer, Npc> batch = new LinkedHashMap<>();
            for (int i = 0; i < count; i++) { int id = (int) in.u32(); Npc npc = info(in, id); if (region.contains(id)) batch.put(id, npc); }
            in.end();
            npcs.putAll(batch); revision++;
        } else if (opcode == IN_OUT) {
            // u16 action, u32 id; action 2 removes, any other carries a record.
            int action = in.u16(), id = (int) in.u32();
            if (action == 2) { in.end(); npcs.remove(id); region.remove(id); }
            else { Npc npc = info(in, id); in.end(); npcs.put(id, npc); region.add(id); }
            revision++;
        } else if (opcode == MOVE) {
            // u32 id, u16 x, u16 z, i16 y, u16 speed (tenths); facing follows the step.
            int id = (int) in.u32(); float x = in.u16() / 10f, z = in.u16() / 10f, y = (short) in.u16() / 10f;
            float speed = in.u16() / 10f; in.end();
            Npc old = npcs.get(id);
            if (old != null) {
                Npc copy = old.copy();
                float dx = x - copy.x, dz = z - copy.z;
                if (dx * dx + dz * dz > 0.0001f) copy.direction = (float) Math.atan2(-dx, dz);
                copy.x = x; copy.z = z; copy.y = y; copy.speed = speed;
                npcs.put(id, copy); revision++;
            }
        } else if (opcode == DEAD) {
            // u32 id; players die here too, so an unknown id changes nothing.
            int id = (int) in.u32(); in.end();
            Npc old = npcs.get(id);
            if (old != null) { Npc copy = old.copy(); copy.dead = true; copy.speed = 0; npcs.put(id, copy); revision++; }
        }
        while (npcs.size() > 4096) npcs.remove(npcs.keySet().iterator().next());
        return replies;
    }

    /** Forgets every NPC (zone change). */
    synchronized void clear() { npcs.clear(); region.clear(); revision++; }

    private void build() {
        if (builtRevision == revision) return;
        List<Npc> list = new ArrayList<>(npcs.values());
        float[] nextRows = new float[list.size() * 8];
        int[] nextMetadata = new int[list.size() * 3], nextRules = new int[list.size() * 3];
        List<Integer> nextObjects = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Npc npc = list.get(i);
            System.arraycopy(new float[]{npc.id, npc.look, npc.x, npc.z, npc.y, npc.dead ? 0 : 1,
                    npc.direction, npc.speed}, 0, nextRows, i * 8, 8);
            nextMetadata[i * 3] = npc.id; nextMetadata[i * 3 + 1] = npc.prototype; nextMetadata[i * 3 + 2] = npc.kind;
            nextRules[i * 3] = npc.id; nextRules[i * 3 + 1] = npc.nation; nextRules[i * 3 + 2] = npc.rule;
            if (npc.object != 0) { nextObjects.add(npc.id); nextObjects.add(npc.object); nextObjects.add(npc.objectState); }
        }
        rows = nextRows; metadata = nextMetadata; rules = nextRules;
        objects = nextObjects.stream().mapToInt(Integer::intValue).toArray();
        builtRevision = revision;
    }

    /** Eight floats per NPC: id, look, x, z, y, alive (1) or dead (0), direction, speed. */
    synchronized float[] snapshot() { build(); return rows; }
    /** (id, prototype, kind) triples. */
    synchronized int[] metadata() { build(); return metadata; }
    /** (id, nation, rule) triples. */
    synchronized int[] rules() { build(); return rules; }
    /** (id, map object, object state) triples for NPCs bound to a map object. */
    synchronized int[] objects() { build(); return objects; }
}
