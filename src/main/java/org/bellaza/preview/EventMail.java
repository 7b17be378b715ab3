/*
 * Letters, including the event reward mail: under opcode 0x6A the server sends the unread count
 * when mail arrives (sub 1) and the letter list (sub 2, also before the character info). accept
 * publishes an unmodifiable list and the unread count, so the letter panel can read them without
 * the session lock.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Letter list and unread count. */
final class EventMail {
    static final int OPCODE = 0x6A, UNREAD = 1, LIST = 2, MAX = 64;

    /** One letter; an event letter carries count of item, a plain letter item 0. */
    static final class Letter {
        final long item; final int count; final boolean read; final String sender, subject;
        Letter(boolean read, String sender, String subject, long item, int count) {
            this.read = read; this.sender = sender; this.subject = subject;
            this.item = item; this.count = count;
        }
    }

    private volatile List<Letter> letters = Collections.emptyList();
    volatile int unread, revision;

    EventMail(WorldCombat.Sender sender) {}

    List<Letter> letters() { return letters; }

    /**
     * Sub 1: u8 unread count. Sub 2: u8 count, count × (u32 id, u8 read, u8 event, sender and
     * subject as u8-length texts, u32 item, u16 count); the unread count is taken from the list.
     * Other subs are left unread.
     */
    synchronized boolean accept(int opcode, KoConnection.Reader reader) throws IOException {
        if (opcode != OPCODE || reader.remaining() < 1) return false;
        int start = reader.offset, sub = reader.u8();
        if (sub == UNREAD) {
            int count = reader.u8(); reader.end(); unread = count;
        } else if (sub == LIST) {
            int count = reader.u8();
            if (count > MAX) throw new IOException("Mektup listesi sınırı aşıldı");
            List<Letter> list = new ArrayList<>(); int fresh = 0;
            for (int i = 0; i < count; i++) {
                reader.u32(); boolean read = reader.u8() != 0; reader.u8();
                String from = WireNames.display(reader.string1(40)), subject = WireNames.display(reader.string1(80));
                list.add(new Letter(read, from, subject, reader.u32(), reader.u16()));
                if (!read) fresh++;
            }
            reader.end();
            letters = Collections.unmodifiableList(list); unread = fresh;
        } else { reader.offset = start; return false; }
        revision++;
        return true;
    }
}
