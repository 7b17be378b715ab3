/*
 * The camps (copies) of the camp zone: which exist, how many players each holds, which is open
 * and which one the player is in, plus the last message. The server sends them as e9 dc 02 with
 * a type byte: 1 is the list, 2 the answer to a selection. Data is immutable and replaced whole,
 * so the HUD reads it without a lock; supported turns true with the first list, and only then
 * does the session ask for lists or send selections.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Camp list and selection for the camp zone. */
final class MobileCamps {
    static final class Camp {
        final int id, population; final boolean open;
        Camp(int id, int population, boolean open) { this.id = id; this.population = population; this.open = open; }
    }
    static final class Data {
        final boolean supported; final int current; final List<Camp> camps; final String message;
        Data(boolean supported, int current, List<Camp> camps, String message) {
            this.supported = supported; this.current = current; this.camps = camps; this.message = message;
        }
    }

    volatile Data data = new Data(false, 0, Collections.emptyList(), "");

    /** e9 dc 02 01: asks for the list. */
    static byte[] list() { return new KoConnection.Writer().u8(0xE9).u8(0xDC).u8(2).u8(1).toByteArray(); }
    /** e9 dc 02 02, u8 camp: asks to move to that camp. */
    static byte[] select(int id) { return new KoConnection.Writer().u8(0xE9).u8(0xDC).u8(2).u8(2).u8(id).toByteArray(); }

    /**
     * The reader stands on the 02 after e9 dc. Type 1: u8 current, u8 count, then per camp u8 id,
     * u16 population, u8 open. Type 2: u8 result (1 moved) and u8 camp.
     */
    void accept(KoConnection.Reader reader) throws IOException {
        if (reader.u8() != 2) throw new IOException("Kamp paketi eşleşmedi.");
        int type = reader.u8();
        Data old = data;
        if (type == 1) {
            int current = reader.u8(), count = reader.u8();
            List<Camp> camps = new ArrayList<>();
            for (int index = 0; index < count; index++) camps.add(new Camp(reader.u8(), reader.u16(), reader.u8() != 0));
            reader.end();
            data = new Data(true, current, Collections.unmodifiableList(camps), old.message);
        } else if (type == 2) {
            int result = reader.u8(), camp = reader.u8();
            reader.end();
            data = result == 1 ? new Data(true, camp, old.camps, "Camp " + camp + " seçildi")
                    : new Data(old.supported, old.current, old.camps, "Camp " + camp + " seçilemedi");
        } else throw new IOException("Bilinmeyen kamp paketi türü: " + type);
    }
}
