/*
 * Tracks other players near the client by id, fed by packets through accept and by direct calls
 * such as move, died and stateChange. Every change puts a fresh copy of the Player into the map
 * instead of mutating the stored one, and bumps revision, so arrays from snapshot keep showing the
 * state they were taken at. A region update runs as phase 0, then any number of phase 1 lists,
 * then phase 2, which drops every entity missing from the collected region and marks it departed.
 * Phase 1 returns request packets for ids with no record yet. The departed and dead-id sets and
 * the entity map are each capped at 4096, evicting the oldest insertion first.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

final class PlayerScene {
    /**
     * gear has 54 entries indexed by equipment slot; info fills some of them and opcode 45 remaps
     * some slots to indexes 42 and above.
     */
    static final class Player implements Cloneable {
        int id, nation, level, race, classId, face, hair, dead, abnormal, authority, invisibility, zone;
        int clanRank, personalRank;
        float x, z, y, speed, direction;
        String name;
        ClanAppearance clan;
        long[] gear = new long[54];
        boolean hideHelmet, genie;
        int warpRevision;

        /**
         * Only gear is copied deeply, because opcode 45 writes into the copy's array; clan stays
         * shared, so clanUpdate copies it before changing fields.
         */
        Player copy() {
            try { Player copy = (Player) clone(); copy.gear = gear.clone(); return copy; }
            catch (CloneNotSupportedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Insertion-ordered, so the size cap in accept removes the entries added earliest; replacing
     * the value for an existing id keeps its place.
     */
    private final Map<Integer, Player> entities = new LinkedHashMap<>();
    /**
     * Non-null only while a region update is in progress.
     */
    private Set<Integer> region;
    // Recently removed ids; info records that arrive for them later are ignored.
    private final Set<Integer> departed = new LinkedHashSet<>();
    /**
     * Keeps at most 4096 ids, dropping the oldest.
     */
    private void rememberDeparture(int id) {
        departed.add(id);
        while (departed.size() > 4096) departed.remove(departed.iterator().next());
    }
    // UI callbacks for revivals and respawn effects.
    IntConsumer alive = id -> {};
    IntConsumer respawnFx = id -> {};
    /**
     * Ids last seen dead; when a later record for one of them is alive, the id is removed and
     * alive fires once.
     */
    private final Set<Integer> deadIdentities = new LinkedHashSet<>();
    /**
     * A live record for an id never seen dead does not fire alive.
     */
    private void observeLife(Player player) {
        if (player.dead != 0) rememberDeath(player.id);
        else if (deadIdentities.remove(player.id)) alive.accept(player.id);
    }
    private void rememberDeath(int id) {
        deadIdentities.add(id);
        while (deadIdentities.size() > 4096) deadIdentities.remove(deadIdentities.iterator().next());
    }
    /**
     * revision changes on every visible update; warpRevision is counted up for each action 4
     * record and stamped onto that player.
     */
    int revision, warpRevision;
    volatile ItemCatalog items;

    /**
     * Returns {id, kind, value}; when exactly four bytes remain, a trailing u32 is read and
     * discarded.
     */
    static int[] readStateChange(KoConnection.Reader in) throws IOException {
        int id = (int) in.u32(), kind = in.u8(), value = (int) in.u32();
        if (in.remaining() == 4) in.u32();
        in.end(); return new int[]{id, kind, value};
    }

    // Yalnız tanımlı etki türleri uygulanır; diğerleri yine de revizyonu artırır.
    void stateChange(int id, int kind, int value) {
        Player old = entities.get(id);
        if (old == null) return;
        Player copy = old.copy();
        // Kinds 3 and 5 both set abnormal; for kind 1 only a value of 3 marks the player dead.
        if (kind == 3 || kind == 5) copy.abnormal = value;
        else if (kind == 7) copy.invisibility = value;
        else if (kind == 1) copy.dead = value == 3 ? 1 : 0;
        entities.put(id, copy); revision++;
        // Life is checked only for kind 1, so other kinds never fire alive.
        if (kind == 1) observeLife(copy);
    }

    void genie(int id, boolean on) {
        Player old = entities.get(id);
        if (old == null) return;
        Player copy = old.copy(); copy.genie = on; entities.put(id, copy); revision++;
    }

    void clanUpdate(int id, ClanAppearance clan, boolean full) {
        Player old = entities.get(id);
        if (old == null) return;
        Player copy = old.copy();
        // Kısmi güncellemede yalnız kimlik ve ün aktarılır.
        if (full || clan.id == 0 || copy.clan == null) copy.clan = clan.copy();
        else {
            // The clan object is shared with the previous Player, so it is copied before id and
            // fame are overwritten.
            copy.clan = copy.clan.copy();
            copy.clan.id = clan.id;
            copy.clan.fame = clan.fame;
        }
        entities.put(id, copy); revision++;
    }

    /**
     * Also forgets dead and departed ids, so records for any id are accepted again afterwards.
     */
    void clear() { entities.clear(); deadIdentities.clear(); departed.clear(); region = null; revision++; }
    /**
     * The opcodes accept processes; 41 goes through readStateChange and stateChange.
     */
    static boolean handles(int opcode) { return opcode == 21 || opcode == 22 || opcode == 7 || opcode == 9 || opcode == 41 || opcode == 45; }

    /**
     * Parses one record in a fixed layout, storing only some fields. Positions are divided by ten,
     * with y read as signed: a raw y of 0xFFF6 gives -1.0. Direction is signed degrees turned into
     * radians. Each of the 17 gear entries takes seven bytes, of which only the item is kept.
     */
    static Player info(KoConnection.Reader in, int id) throws IOException {
        Player p = new Player(); p.id = id; p.name = in.string1(20);
        p.nation = in.u8(); in.skip(3); p.clan = ClanAppearance.read(in, false);
        p.level = in.u8(); p.race = in.u8(); p.classId = in.u16();
        p.x = in.u16() / 10f; p.z = in.u16() / 10f; p.y = (short) in.u16() / 10f;
        p.face = in.u8(); p.hair = (int) in.u32() & 0xff; p.dead = in.u8() == 3 ? 1 : 0;
        in.u8(); p.abnormal = (int) in.u32(); in.u8(); p.authority = in.u8(); in.u8();
        p.invisibility = in.u8(); in.skip(3); p.direction = (short) in.u16() * (float) Math.PI / 180f; in.skip(4);
        p.clanRank = in.u8(); p.personalRank = in.u8();
        int[] visible = {4, 10, 1, 12, 13, 5, 6, 8, 42, 43, 44, 45, 46, 49, 48, 47, 50};
        for (int slot : visible) { long item = in.u32(); in.u16(); in.u8(); if (slot >= 0) p.gear[slot] = item; }
        p.zone = in.u16(); in.skip(9); p.hideHelmet = in.u8() != 0; in.u8(); p.genie = in.u8() != 0; in.u8(); in.u16(); in.u32(); in.u16();
        // A record with an empty name, a nation other than 1 or 2, or a level below 1 fails the
        // whole packet.
        if (p.name.isEmpty() || p.nation != 1 && p.nation != 2 || p.level < 1) throw new IOException("Geçersiz diğer oyuncu kaydı.");
        return p;
    }

    /**
     * Returns the packets to send back, which are only the phase 1 info requests; other opcodes
     * return an empty list.
     */
    List<byte[]> accept(int opcode, KoConnection.Reader in) throws IOException {
        List<byte[]> replies = new ArrayList<>();
        if (opcode == 21) {
            int phase = in.u8();
            // Phase 0 starts an empty region, discarding any unfinished one.
            if (phase == 0) { in.end(); region = new LinkedHashSet<>(); }
            else if (phase == 1) {
                int count = in.u16(); if (count > 4096) throw new IOException("Oyuncu bölge listesi çok büyük.");
                Set<Integer> ids = new LinkedHashSet<>(); for (int i = 0; i < count; i++) ids.add((int) in.u32()); in.end();
                // Ids listed again are no longer treated as departed, so their info records are
                // accepted.
                if (region == null) region = new LinkedHashSet<>(); region.addAll(ids); departed.removeAll(ids);
                List<Integer> missing = new ArrayList<>();
                for (int id : ids) if (!entities.containsKey(id)) missing.add(id);
                // Unknown ids are requested 20 at a time as opcode 22 with a count and u32 ids: 45
                // missing ids give packets of 20, 20 and 5.
                for (int i = 0; i < missing.size(); ) {
                    int next = Math.min(i + 20, missing.size());
                    KoConnection.Writer w = new KoConnection.Writer().u8(22).u16(next - i);
                    while (i < next) w.u32(missing.get(i++)); replies.add(w.toByteArray());
                }
            } else if (phase == 2) { in.end(); if (region != null) { for (int id : entities.keySet()) if (!region.contains(id)) rememberDeparture(id); entities.keySet().retainAll(region); region = null; revision++; } }
            else throw new IOException("Geçersiz oyuncu bölge aşaması.");
        } else if (opcode == 22) {
            // Each entry starts with a byte that is skipped, followed by the id and an info
            // record.
            int count = in.u16(); if (count > 1000) throw new IOException("Oyuncu kayıt listesi çok büyük.");
            Map<Integer, Player> batch = new LinkedHashMap<>();
            // Records for departed ids are still parsed so that later entries stay aligned, then
            // dropped.
            for (int i = 0; i < count; i++) { in.u8(); int id = (int) in.u32(); Player player = info(in, id); if (!departed.contains(id)) batch.put(id, player); }
            // The batch is merged only after every record parsed, so a bad record leaves the map
            // unchanged.
            in.end(); entities.putAll(batch); revision++;
            for (Player player : batch.values()) observeLife(player);
        } else if (opcode == 7) {
            // Action 2 removes the player; any other action carries a full info record.
            int action = in.u16(); int id = (int) in.u32();
            if (action == 2) { in.end(); entities.remove(id); rememberDeparture(id); if (region != null) region.remove(id); }
            else {
                Player player = info(in, id); in.end();
                // Action 4 puts the player at height 0 and gives it a new warpRevision.
                if (action == 4) { player.y = 0f; player.warpRevision = ++warpRevision; }
                departed.remove(id); entities.put(id, player); if (region != null) region.add(id); observeLife(player);
                // Action 3 triggers the respawn effect only when the record is alive.
                if (action == 3 && player.dead == 0) respawnFx.accept(id);
            }
            revision++;
        } else if (opcode == 45) {
            // Slots of 14 and above, and unknown ids, leave the scene and revision unchanged.
            int id = (int) in.u32(), slot = in.u8(); long item = in.u32(); in.u16(); in.u8(); in.end();
            Player old = entities.get(id);
            if (old != null && slot < 14) {
                Player copy = old.copy(); ItemCatalog.Row row = items == null ? null : items.get(item);
                // When the catalog row's attach is 100 or more, slots 0 to 9 go to the alternate
                // indexes, so slot 2 writes index 44. An empty item in slots 0, 2, 3, 7 or 9
                // clears the alternate index in the same way, and a normal item in slot 1 or 4
                // clears its alternate, 43 or 46.
                if (row != null && row.attach >= 100) { int[] map = {42, 43, 44, 45, 46, 51, 52, 48, 49, 50}; if (slot < 10) slot = map[slot]; }
                else if (item == 0 && (slot == 0 || slot == 2 || slot == 3 || slot == 7 || slot == 9)) slot = new int[]{42, 43, 44, 45, 46, 51, 52, 48, 49, 50}[slot];
                else if (slot == 1) copy.gear[43] = 0;
                else if (slot == 4) copy.gear[46] = 0;
                copy.gear[slot] = item;
                // Slots 6 and 8 are paired: an attach of 3 in slot 6 or 4 in slot 8, or the
                // matching value already in the other slot, empties the other slot.
                if (item != 0 && (slot == 6 || slot == 8)) {
                    int other = slot == 6 ? 8 : 6; ItemCatalog.Row otherRow = items == null ? null : items.get(copy.gear[other]);
                    int attach = row == null ? -1 : row.attach, otherAttach = otherRow == null ? -1 : otherRow.attach;
                    if (slot == 6 && (attach == 3 || otherAttach == 4) || slot == 8 && (attach == 4 || otherAttach == 3)) copy.gear[other] = 0;
                }
                entities.put(id, copy); revision++;
            }
        } else if (opcode == 41) { int[] change = readStateChange(in); stateChange(change[0], change[1], change[2]); }
        else if (opcode == 9) { int id = (int) in.u32(); float direction = (short) in.u16() * (float) Math.PI / 180f; in.end();
            // Only direction changes; an unknown id is ignored.
            Player old = entities.get(id); if (old != null) { Player copy = old.copy(); copy.direction = direction; entities.put(id, copy); revision++; } }
        while (entities.size() > 4096) entities.remove(entities.keySet().iterator().next());
        return replies;
    }

    /**
     * Facing is recomputed from the step only when it is longer than 0.01; a step of dx 1, dz 0
     * gives atan2(-1, 0), which is -π/2.
     */
    void move(int id, float x, float z, float y, float speed) {
        Player old = entities.get(id); if (old == null) return;
        Player copy = old.copy();
        float dx = x - copy.x, dz = z - copy.z;
        if (dx * dx + dz * dz > 0.0001f) copy.direction = (float) Math.atan2(-dx, dz);
        copy.x = x; copy.z = z; copy.y = y; copy.speed = speed;
        entities.put(id, copy); revision++;
    }

    void died(int id) {
        Player old = entities.get(id);
        // Ids below 10000 are remembered as dead players even before their info record arrives.
        if (old != null || id > 0 && id < 10000) rememberDeath(id);
        if (old == null) return;
        // Speed is zeroed along with the dead flag.
        Player copy = old.copy(); copy.dead = 1; copy.speed = 0; entities.put(id, copy); revision++;
    }

    /**
     * Players come in insertion order; later updates replace map entries and do not touch the
     * objects already returned.
     */
    Player[] snapshot() { return entities.values().toArray(new Player[0]); }
}
