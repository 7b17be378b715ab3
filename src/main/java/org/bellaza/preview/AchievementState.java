/*
 * Tracks achievement definitions read from tab-separated text and the per-achievement progress the
 * server reports, and runs two request flows over one sender. A scan walks the definitions in load
 * order and queries at most nine ids at a time; it advances only when a reply echoes exactly that
 * id set. Select sends one title change. Both flows share the pending and requested guards and an
 * eight-second deadline, so only one request is outstanding at a time. When no answer arrives in
 * time, expire clears them. Replies come in through accept, and notice holds the status text shown
 * to the user.
 */
package org.bellaza.preview;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AchievementState {
    /**
     * One definition line, of which only fields 0, 1, 2 and 7 to 10 are read. Blank title or
     * points columns become zero, and the bonus title flag is true only for the exact value "1".
     */
    static final class Row {
        final int id;
        final int title;
        final int points;
        final String name;
        final String description;
        final String bonus;
        final boolean bonusTitle;
        Row(final String[] f) {
            id = Integer.parseInt(f[0]);
            title = optionalNumber(f[1]);
            points = optionalNumber(f[2]);
            name = f[7];
            description = f[8];
            bonus = f[9];
            bonusTitle = f[10].equals("1");
        }
    }
    /**
     * Server-reported state of one achievement. Status 4 or 5 counts as earned, and count is
     * carried over when a later grant replaces the status.
     */
    static final class Progress {
        final int status;
        final long count;
        Progress(final int status, final long count) {
            this.status = status;
            this.count = count;
        }
        boolean earned() { return status == 4 || status == 5; }
    }
    /**
     * Definitions keyed by id in file order; cursor indexes into this order during a scan.
     */
    final LinkedHashMap<Integer, Row> rows = new LinkedHashMap<Integer, Row>();
    final Map<Integer, Progress> progress = new HashMap<Integer, Progress>();
    final WorldCombat.Sender sender;
    boolean loaded;
    boolean scanning;
    int cursor;
    /**
     * Ids of the scan query in flight, compared with the reply's ids. While non-null, a scan query
     * is outstanding and no other request may start.
     */
    int[] requested;
    /**
     * Sub-op of an outstanding title request, or zero when none. pendingId and pendingTitle
     * identify the reply that completes it.
     */
    int pending;
    int pendingId;
    int pendingTitle;
    /**
     * Time by which a reply must arrive before expire abandons the request; nextQuery keeps scan
     * queries at least 0.15 apart.
     */
    double deadline;
    double nextQuery;
    String notice = "";

    private static int optionalNumber(final String value) { return value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim()); }
    AchievementState(final WorldCombat.Sender sender) { this.sender = sender; }
    /**
     * Parses every line into a temporary map and copies into rows only after the whole source is
     * valid, so a bad line leaves rows empty and loaded false. Once loaded, later calls return at
     * once. Each line must split into exactly 11 tab fields; the -1 limit keeps trailing empty
     * fields. Ids must lie in 1..65535 and be unique.
     */
    synchronized void load(final Reader source) throws IOException {
        if (loaded) return;
        final LinkedHashMap<Integer, Row> parsed = new LinkedHashMap<Integer, Row>();
        final BufferedReader input = new BufferedReader(source);
        try {
            String line;
            while ((line = input.readLine()) != null) {
                final String[] f = line.split("\t", -1);
                if (f.length != 11) throw new IOException("Achievement tanımı eksik");
                final Row row = new Row(f);
                if (row.id <= 0 || row.id > 65535 || parsed.put(row.id, row) != null) throw new IOException("Achievement kimliği geçersiz");
            }
        } catch (final NumberFormatException badNumber) {
            throw new IOException("Achievement tanımı geçersiz", badNumber);
        }
        rows.putAll(parsed);
        this.loaded = true;
    }
    synchronized boolean earned(final int id) { final Progress value = progress.get(id); return value != null && value.earned(); }
    /**
     * With earned true every row is returned; with false only rows whose progress is earned. Both
     * keep file order.
     */
    synchronized List<Row> list(final boolean earned) {
        final ArrayList<Row> result = new ArrayList<Row>();
        for (final Row row : rows.values()) if (earned || earned(row.id)) result.add(row);
        return result;
    }
    /**
     * Restarts from the first definition only when loaded and nothing is outstanding. The query
     * itself goes out on the next pump.
     */
    synchronized void scan() {
        if (!loaded || requested != null || pending != 0) return;
        cursor = 0;
        scanning = true;
        notice = "Başarılar yükleniyor…";
    }
    /**
     * Drops whatever request is outstanding once its deadline passes, which also stops a scan, so
     * scan must be called again.
     */
    synchronized void expire(final double now) {
        if ((pending != 0 || requested != null) && now >= deadline) {
            pending = 0;
            requested = null;
            scanning = false;
            notice = "Sunucu yanıtı alınamadı. Yenile ile tekrar dene.";
        }
    }
    /**
     * Builds the next query under the lock but sends it outside the lock, so a slow send does not
     * hold up accept. Example: 20 definitions give queries for positions 0-8, 9-17 and 18-19, and
     * the scan ends once cursor reaches the row count.
     */
    void pump(final double now) throws IOException {
        byte[] payload = null;
        synchronized (this) {
            expire(now);
            if (!scanning || requested != null || pending != 0 || now < nextQuery) return;
            final List<Row> values = new ArrayList<Row>(rows.values());
            if (cursor >= values.size()) { scanning = false; notice = ""; return; }
            final int count = Math.min(9, values.size() - cursor);
            requested = new int[count];
            // Query layout: 0x99, sub 3, a 16-bit count, then each id as 16 bits.
            final KoConnection.Writer request = new KoConnection.Writer().u8(0x99).u8(3).u16(count);
            for (int i = 0; i < count; i++) { requested[i] = values.get(cursor + i).id; request.u16(requested[i]); }
            deadline = now + 8.0;
            nextQuery = now + 0.15;
            payload = request.toByteArray();
        }
        transmit(payload);
    }
    /**
     * Returns true only when a request was sent. Ops 0x10 and 0x11 need a definition with a
     * positive title that is earned, and 0x11 also needs the bonus title flag. Ops 0x12 and 0x13
     * carry no id. Any other op, or an outstanding request, returns false.
     */
    boolean select(final int op, final int id, final double now) throws IOException {
        byte[] payload;
        synchronized (this) {
            expire(now);
            if (pending != 0 || requested != null) return false;
            final Row row = rows.get(id);
            final KoConnection.Writer request;
            if (op == 0x10 || op == 0x11) {
                if (row == null || row.title <= 0 || !earned(id) || (op == 0x11 && !row.bonusTitle)) { notice = "Bu unvan henüz açılmadı."; return false; }
                pendingId = id;
                pendingTitle = row.title;
                request = new KoConnection.Writer().u8(0x99).u8(op).u16(id).u16(row.title);
            } else if (op == 0x12 || op == 0x13) {
                pendingTitle = 0;
                pendingId = 0;
                request = new KoConnection.Writer().u8(0x99).u8(op);
            } else return false;
            payload = request.toByteArray();
            pending = op;
            deadline = now + 8.0;
            notice = "Unvan seçimi bekleniyor…";
        }
        transmit(payload);
        return true;
    }
    /**
     * On a send failure it clears every outstanding request and stops the scan before rethrowing,
     * so nothing waits for the deadline.
     */
    private void transmit(final byte[] payload) throws IOException {
        try { sender.send(payload); } catch (final IOException cause) {
            synchronized (this) { pending = 0; requested = null; scanning = false; notice = "İstek gönderilemedi."; }
            throw cause;
        }
    }
    /**
     * Returns false for any event other than 0x99 and leaves the reader untouched; otherwise it
     * consumes the whole payload. Unknown sub-ops are skipped by moving the offset to the end.
     */
    synchronized boolean accept(final int event, final KoConnection.Reader in, final WorldSession.Snapshot snapshot) throws IOException {
        if (event != 0x99) return false;
        final int sub = in.u8();
        if (sub == 3) {
            final int count = in.u16();
            if (count > 9) throw new IOException("Achievement detay sayısı geçersiz");
            final int[] ids = new int[count];
            final Progress[] values = new Progress[count];
            // All entries are read and end is checked before any is stored, so a truncated reply
            // throws without a partial update.
            for (int i = 0; i < count; i++) { ids[i] = in.u16(); values[i] = new Progress(in.u8(), in.u32()); }
            in.end();
            for (int i = 0; i < count; i++) progress.put(ids[i], values[i]);
            // Progress is stored even for replies nobody asked for. Only a reply with exactly the
            // requested ids, in the same order, advances the cursor.
            if (Arrays.equals(ids, requested)) { cursor += count; requested = null; if (cursor >= rows.size()) { scanning = false; notice = ""; } }
            return true;
        }
        if (sub == 1) {
            final int id = in.u16();
            in.end();
            // A grant sets status 4 and keeps any earlier count, defaulting to 0.
            progress.put(id, new Progress(4, progress.containsKey(id) ? progress.get(id).count : 0));
        } else if (sub == 0x10 || sub == 0x11) {
            final int id = in.u16(), title = in.u16();
            final int result = in.u8();
            in.u8();
            in.end();
            if (result == 1) {
                progress.put(id, new Progress(4, progress.containsKey(id) ? progress.get(id).count : 0));
                // Completes the pending request only when sub, id and title all match. A success
                // reply for anything else still marks the achievement earned.
                if (pending == sub && pendingId == id && pendingTitle == title) {
                    if (snapshot != null) { if (sub == 0x10) snapshot.coverTitle = title; else snapshot.skillTitle = title; }
                    pending = 0;
                    notice = "Unvan seçildi.";
                }
            }
        } else if (sub == 0x12 || sub == 0x13) {
            int id = -1, title = -1;
            // If exactly six bytes remain, id and title come before the result and trailing byte.
            // Otherwise only result and the trailing byte follow, and id stays -1.
            if (in.remaining() == 6) { id = in.u16(); title = in.u16(); }
            final int result = in.u8();
            in.u8();
            in.end();
            if (id < 0 && result == 1) {
                if (snapshot != null) { if (sub == 0x12) snapshot.coverTitle = 0; else snapshot.skillTitle = 0; }
                if (pending == sub) { pending = 0; notice = "Unvan kaldırıldı."; }
            } else if (pending == sub - 2 && pendingId == id && pendingTitle == title) {
                pending = 0;
                notice = "Sunucu bu unvanı kabul etmedi.";
                if (sub == 0x13 && snapshot != null) snapshot.skillTitle = 0;
            }
        } else in.offset = in.data.length;
        return true;
    }
}
