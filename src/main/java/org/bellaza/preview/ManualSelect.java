/*
 * The NPC prototypes the server marks as manual-select only: automatic targeting (nearest) skips
 * them, a tap still selects them. The list arrives as e9 c9 with a u16 count and that many u32
 * prototypes, and replaces the previous one. prototypes is an unmodifiable set that is swapped
 * whole, so snapshots can share it.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Prototypes that automatic targeting must skip. */
final class ManualSelect {
    static final int SUB = 0xC9;
    volatile Set<Integer> prototypes = Collections.emptySet();

    /** Handles only e9 c9; any other packet is left unread and gives false. */
    boolean accept(int opcode, KoConnection.Reader reader) throws IOException {
        if (opcode != 0xE9 || reader.remaining() < 1 || (reader.data[reader.offset] & 255) != SUB) return false;
        reader.u8();
        int count = reader.u16();
        if (count > 4096) throw new IOException("Elle seçim listesi çok büyük.");
        Set<Integer> next = new LinkedHashSet<>();
        for (int index = 0; index < count; index++) next.add((int) reader.u32());
        reader.end();
        prototypes = Collections.unmodifiableSet(next);
        return true;
    }

    /** True when the actor is an NPC whose prototype (npcMetadata's second value) is listed. */
    static boolean actor(WorldSession.Snapshot state, int actor) {
        for (int i = 0; i + 2 < state.npcMetadata.length; i += 3)
            if (state.npcMetadata[i] == actor) return state.manualSelectPrototypes.contains(state.npcMetadata[i + 1]);
        return false;
    }
}
