/*
 * Keeps the chat history, a queue of top-of-screen announcements, accumulated document rows and
 * short-lived speech per entity, all behind the object's lock. Each change bumps a revision
 * counter so a reader can tell when to redraw. Wind entries hold a message briefly: if a server
 * notice containing its text arrives within 2.0 time units, the notice takes its place; otherwise
 * after 0.20 the wind is written to chat and queued as an announcement. Callers pass `now` from
 * one shared clock. Outgoing chat is checked, encoded as windows-1254, rate-limited and packed
 * into a packet before it is handed to the sender.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class GameLog {
    static final int GM_COLOR = 0xffd0b0ff;
    /**
     * Rises on every change to lines, the permanent text, announcements or documents. A reader
     * keeps the last value it saw and redraws when this one differs.
     */
    volatile long revision;
    volatile long documentRevision;
    volatile long documentRead;
    static final class Line {
        final int channel;
        final String text;
        final int color;
        final boolean gm;
        Line(int channel, String text) { this(channel, text, 0); }
        /**
         * Channel 12 marks a line as gm unless a caller passes the flag explicitly.
         */
        Line(int channel, String text, int color) { this(channel, text, color, channel == 12); }
        Line(int channel, String text, int color, boolean gm) {
            this.channel = channel; this.text = text; this.color = color; this.gm = gm;
        }
    }
    final ArrayDeque<Line> lines = new ArrayDeque<>();
    /** Rewards, loot, experience and skill icons waiting for the world's floating text. */
    final FloatingAtlas.Queue floating = new FloatingAtlas.Queue();
    synchronized void add(int channel, String text) { add(channel, text, 0); }
    /**
     * Blank text is ignored. Channel 0 lines and all other lines are counted as two separate
     * groups, each capped at 250. When the new line's group is full, the oldest line of that same
     * group is dropped. For example, with 250 non-zero lines, a new channel 5 line evicts the
     * oldest non-zero line and leaves channel 0 untouched. Line breaks become spaces so each entry
     * stays one row.
     */
    synchronized void add(int channel, String text, int color) {
        if (text == null || text.trim().isEmpty()) return;
        int normal = 0;
        for (Line line : lines) if ((line.channel == 0) == (channel == 0)) normal++;
        if (normal >= 250) {
            for (java.util.Iterator<Line> it = lines.iterator(); it.hasNext();)
                if ((it.next().channel == 0) == (channel == 0)) { it.remove(); break; }
        }
        lines.add(new Line(channel, text.replace('\r', ' ').replace('\n', ' '), color)); revision++;
    }
    static final class Wind {
        final String text; final int chat; final int top; final double at;
        Wind(String text, int chat, int top, double at) {
            this.text = text; this.chat = chat; this.top = top; this.at = at;
        }
    }
    final ArrayDeque<Wind> winds = new ArrayDeque<>();
    /**
     * Stale winds are flushed first. At most 8 stay pending, and on overflow the oldest is emitted
     * immediately rather than dropped.
     */
    synchronized void wind(String text, int chat, int top, double now) {
        flushWind(now);
        if (winds.size() >= 8) emitWind(winds.removeFirst());
        winds.add(new Wind(text, chat, top, now));
    }
    /**
     * Writes the wind to chat on channel 7 in its chat colour and queues it as an announcement in
     * its top colour. It has no lock of its own, and every caller shown already holds the lock.
     */
    void emitWind(Wind wind) { add(7, wind.text, wind.chat); top(wind.text, wind.top); }
    synchronized void flushWind(double now) {
        while (!winds.isEmpty() && now - winds.peekFirst().at >= 0.20) emitWind(winds.removeFirst());
    }
    /**
     * Finds the first pending wind that is younger than 2.0, has non-empty text and has text
     * contained in the body. That wind is removed without being emitted, so only the body reaches
     * chat, in the wind's colour. Packet type 8 also interrupts the announcements. Without a
     * match, type 8 goes only to the top queue and any other type goes only to chat.
     */
    synchronized void serverNotice(int packetType, String body, double now) {
        Wind pair = null;
        for (Wind wind : winds)
            if (now - wind.at < 2.0 && body.contains(wind.text) && !wind.text.isEmpty()) { pair = wind; break; }
        if (pair != null) {
            winds.remove(pair);
            add(7, body, pair.chat);
            if (packetType == 8) interruptTop(body, pair.top);
            return;
        }
        if (packetType == 8) interruptTop(body, 0xffffff00);
        else add(7, body);
    }
    String permanent = "";
    long announcementId;
    final ArrayDeque<Announcement> announcements = new ArrayDeque<>();
    static final class Announcement {
        final long id; final String text; final int color;
        Announcement(long id, String text, int color) { this.id = id; this.text = text; this.color = color; }
    }
    /**
     * With true, the text becomes the fallback that announcement() shows whenever the queue is
     * empty.
     */
    synchronized void top(String text, boolean permanent) {
        if (permanent) { this.permanent = text; revision++; } else top(text, 0xffffff00);
    }
    /**
     * The queue holds at most 32 entries, and the oldest is dropped first. Ids start at 1, so id 0
     * is never given to a queued entry and marks the permanent fallback.
     */
    synchronized void top(String text, int color) {
        if (text == null || text.trim().isEmpty()) return;
        if (announcements.size() >= 32) announcements.removeFirst();
        announcements.add(new Announcement(++announcementId, text.replace('\n', ' ').replace('\r', ' '), color));
        revision++;
    }
    /**
     * Pending winds go to chat only, not to the top queue. The queue is then cleared, so this text
     * is shown next.
     */
    synchronized void interruptTop(String text, int color) {
        if (text == null || text.trim().isEmpty()) return;
        for (Wind wind : winds) add(7, wind.text, wind.chat);
        winds.clear(); announcements.clear(); top(text, color);
    }
    synchronized Announcement announcement() {
        return announcements.isEmpty() ? permanent.isEmpty() ? null
            : new Announcement(0, permanent, 0xffffff00) : announcements.peekFirst();
    }
    /**
     * Removes the head only if its id still matches. A late call after interruptTop has replaced
     * the queue leaves the new head in place, and a call with the fallback's id 0 never matches.
     */
    synchronized void finishAnnouncement(long id) {
        if (!announcements.isEmpty() && announcements.peekFirst().id == id) announcements.removeFirst();
    }
    synchronized String topText(double now) { Announcement item = announcement(); return item == null ? "" : item.text; }
    final java.util.Map<Integer, java.util.List<String>> topRows = new java.util.LinkedHashMap<>();
    final java.util.LinkedHashSet<String> documentKeys = new java.util.LinkedHashSet<>();
    final java.util.ArrayList<String> documentRows = new java.util.ArrayList<>();
    /**
     * The key joins the type with the rows' list text, and the last 64 keys are remembered to skip
     * repeats. Insertion order lets the oldest key be evicted first. Each row is split on '|', CR
     * and LF with limit -1, so empty pieces survive: "a|" gives "a" and "". A blank row separates
     * batches, and the list keeps the newest 512 rows.
     */
    synchronized void topRows(int type, java.util.List<String> rows) {
        String key = type + ":" + rows.toString();
        if (rows.isEmpty() || documentKeys.contains(key)) return;
        if (documentKeys.size() >= 64) documentKeys.remove(documentKeys.iterator().next());
        documentKeys.add(key);
        topRows.put(type, new java.util.ArrayList<>(rows));
        if (!documentRows.isEmpty()) documentRows.add("");
        for (String row : rows) {
            for (String part : row.split("[|\\r\\n]", -1)) {
                if (documentRows.size() >= 512) documentRows.remove(0);
                documentRows.add(part);
            }
        }
        documentRevision++; revision++;
    }
    synchronized java.util.List<String> documents() { return new java.util.ArrayList<>(documentRows); }
    /**
     * True while documents have arrived since readDocuments() last copied the revision.
     */
    synchronized boolean unreadDocuments() { return documentRevision > documentRead; }
    synchronized void readDocuments() { documentRead = documentRevision; }
    static final class Speech {
        final String text; final double until;
        Speech(String text, double until) { this.text = text; this.until = until; }
    }
    final java.util.LinkedHashMap<Integer, Speech> speeches = new java.util.LinkedHashMap<>();
    /**
     * Ignores negative ids and empty text. Removing the entity first puts it back at the end, so
     * when 16 entries are held the eviction takes the entity that has gone longest without
     * speaking. Speech lasts 6 time units.
     */
    synchronized void speak(int entity, String text, double now) {
        if (entity < 0 || text.isEmpty()) return;
        speeches.remove(entity);
        if (speeches.size() >= 16) speeches.remove(speeches.keySet().iterator().next());
        speeches.put(entity, new Speech(text, now + 6));
    }
    /**
     * Expired speech is removed lazily, when it is read.
     */
    synchronized String speech(int entity, double now) {
        Speech speech = speeches.get(entity);
        if (speech == null) return "";
        if (speech.until <= now) { speeches.remove(entity); return ""; }
        return speech.text;
    }

    double lastSend = -100;
    /**
     * Writes a u16 byte count, then the windows-1254 bytes. The count is of bytes, not characters.
     */
    static KoConnection.Writer encoded(KoConnection.Writer writer, String text) {
        byte[] bytes = text.getBytes(java.nio.charset.Charset.forName("windows-1254"));
        return writer.u16(bytes.length).bytes(bytes);
    }
    /**
     * Trims the text, then throws IOException if it is empty, holds CR, LF or NUL, cannot be
     * encoded in windows-1254, or exceeds `limit` bytes once encoded.
     */
    static String checked(String value, int limit) throws IOException {
        String text = value == null ? "" : value.trim();
        Charset encoding = Charset.forName("windows-1254");
        if (text.isEmpty() || text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0
            || text.indexOf(0) >= 0 || !encoding.newEncoder().canEncode(text)
            || text.getBytes(encoding).length > limit) throw new IOException("Metin boş, geçersiz veya çok uzun");
        return text;
    }

    /**
     * Category 0 selects every non-zero channel and 5 selects channel 0. Categories 1, 2 and 3
     * select channels 5, 3 and 6. Any other category selects channels 7 and up.
     */
    synchronized List<Line> view(int category) {
        List<Line> selected = new ArrayList<>();
        for (Line line : lines) if (category == 0 ? line.channel != 0 : category == 5 ? line.channel == 0 : category == 1 ? line.channel == 5 : category == 2 ? line.channel == 3 : category == 3 ? line.channel == 6 : line.channel >= 7) selected.add(line);
        return selected;
    }
    /**
     * Only channels 1, 3, 5 and 6 are accepted. A leading "/notice" or "/noticeall", matched
     * without regard to case, switches the channel to 7 or 17 and is stripped: "/NOTICE hi" sends
     * "hi" on channel 7. The encoded text may be at most 128 bytes, and sends must be 0.35 apart.
     * lastSend is set only after direct.send returns, so a send that throws does not start the
     * wait. The packet is u8 16, u8 channel, u16 length, then the bytes.
     */
    synchronized boolean send(int channel, String raw, WorldCombat.Sender direct, double now) throws IOException {
        if (channel != 1 && channel != 3 && channel != 5 && channel != 6) throw new IOException("Bu kanala mesaj gönderilemez");
        String text = raw == null ? "" : raw.trim();
        int split = text.indexOf(' ');
        String name = (split < 0 ? text : text.substring(0, split)).toLowerCase(Locale.ROOT);
        if (name.equals("/notice") || name.equals("/noticeall")) {
            channel = name.equals("/notice") ? 7 : 17;
            text = split < 0 ? "" : text.substring(split + 1).trim();
        }
        Charset encoding = Charset.forName("windows-1254");
        if (text.isEmpty() || text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0
            || text.indexOf(0) >= 0 || !encoding.newEncoder().canEncode(text)) {
            throw new IOException("Mesaj boş veya desteklenmeyen karakter içeriyor");
        }
        byte[] bytes = text.getBytes(encoding);
        if (bytes.length > 128) throw new IOException("Mesaj en fazla 128 karakter olabilir");
        if (now - lastSend < 0.35) throw new IOException("Mesaj göndermek için biraz bekle");
        direct.send(new KoConnection.Writer().u8(16).u8(channel).u16(bytes.length).bytes(bytes).toByteArray());
        lastSend = now;
        return true;
    }
}
