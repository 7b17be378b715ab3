/*
 * Tracks the live state of timed world events (registration, head counts, scores, altar carrier,
 * rankings, reward lists and the daily schedule) in a single Data value. Writers never edit it in
 * place. Each synchronized method copies the current Data, edits the copy and swaps it in, so a
 * snapshot always sees one consistent state. join and ranking send request packets through the
 * shared sender and throttle themselves with timestamps. accept parses the matching reply and push
 * packets into the same state. All times are seconds on the caller's now clock, and deadlines are
 * stored as absolute values on that clock.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class EventState {
    /**
     * Event ids used throughout the class: registration accepts only these three, and eventForZone
     * maps zones 84, 85 and 87 onto them.
     */
    static final int JR = 100, BDW = 4, CHAOS = 24;

    static final class Schedule {
        final String name; final int hour; final int minute;
        Schedule(String name, int hour, int minute) {
            this.name = name; this.hour = hour; this.minute = minute;
        }
    }
    static final class Reward {
        final long id; final long count;
        Reward(long id, long count) { this.id = id; this.count = count; }
    }
    static final class Rank {
        final String name, clan;
        final int nation; final long points, deaths;
        Rank(String name, String clan, int nation, long points, long deaths) {
            this.name = name; this.clan = clan; this.nation = nation;
            this.points = points; this.deaths = deaths;
        }
    }

    /**
     * Deadlines (signupEnd, gameEnd, altarEnd) are absolute times on the caller's clock, where 0
     * means none. revision grows on most published changes so readers can tell that a snapshot
     * differs.
     */
    static final class Data {
        int event, zone, pending, generation, revision;
        int karus, elmo, total, winner, altarNation, movie;
        boolean joined, finished;
        double signupEnd, gameEnd, altarEnd, clockAt;
        /**
         * Starting at -100 keeps the first join (1 and 6 second windows) and the first ranking
         * request (2 second window) from being blocked for small values of now.
         */
        double requestAt = -100, rankAt = -100;
        int clockSeconds;
        String carrier = "", message = "";
        Map<Integer, List<Reward>> rewards = new HashMap<>();
        List<Schedule> schedule = java.util.Collections.emptyList();
        List<Rank> ranks = java.util.Collections.emptyList();
        long karusScore, elmoScore;
        long normalExp, premiumExp;

        /**
         * rewards gets a new map so that clear and put on the copy leave older snapshots
         * untouched. schedule and ranks are shared because they are only ever replaced with
         * unmodifiable lists. Any field added to Data must also be copied here, or it silently
         * resets to its default on every update.
         */
        Data copy() {
            Data copy = new Data();
            copy.event = event; copy.zone = zone; copy.generation = generation;
            copy.revision = revision; copy.karus = karus; copy.elmo = elmo;
            copy.total = total; copy.winner = winner; copy.altarNation = altarNation;
            copy.movie = movie; copy.joined = joined; copy.finished = finished;
            copy.signupEnd = signupEnd; copy.gameEnd = gameEnd;
            copy.altarEnd = altarEnd; copy.clockAt = clockAt;
            copy.requestAt = requestAt; copy.rankAt = rankAt;
            copy.clockSeconds = clockSeconds; copy.pending = pending;
            copy.carrier = carrier; copy.message = message;
            copy.rewards = new HashMap<>(rewards);
            copy.schedule = schedule; copy.ranks = ranks;
            copy.karusScore = karusScore; copy.elmoScore = elmoScore;
            copy.normalExp = normalExp; copy.premiumExp = premiumExp;
            return copy;
        }

        long signupSeconds(double now) { return seconds(signupEnd, now); }
        /**
         * Rounds the remaining time up and clamps it at zero. For example, end 105.2 and now 100
         * give ceil(5.2) = 6, and a deadline already passed gives 0.
         */
        static long seconds(double end, double now) {
            return Math.max(0, (long) Math.ceil(end - now));
        }
        /**
         * A sent join or leave counts as outstanding only for 6 seconds. After that, a missing
         * reply no longer blocks a new request.
         */
        boolean waiting(double now) { return pending != 0 && now - requestAt < 6; }
    }

    final WorldCombat.Sender sender;
    private Data data = new Data();
    EventState(WorldCombat.Sender sender) { this.sender = sender; }
    synchronized Data snapshot() { return data.copy(); }

    /**
     * Leaving for another zone clears per-match results (finished, timers, carrier, scores, ranks,
     * movie) but keeps registration, counts, rewards and schedule. Reporting the same zone again
     * changes nothing.
     */
    synchronized void zone(int zone) {
        if (zone == data.zone) return;
        Data next = data.copy();
        next.zone = zone; next.finished = false; next.altarEnd = 0;
        next.gameEnd = 0; next.carrier = ""; next.elmoScore = 0;
        next.karusScore = 0; next.ranks = java.util.Collections.emptyList();
        next.movie = 0; next.revision++; data = next;
    }

    static boolean registration(int id) {
        return id == BDW || id == CHAOS || id == JR;
    }

    static int eventForZone(int zone) {
        return zone == 84 ? BDW
                : zone == 85 ? CHAOS
                : zone == 87 ? JR
                : 0;
    }

    // Actor id of the visible altar carrier: -1 for the local player, -2 when none.
    static int carrierActor(Data data, WorldSession.Snapshot snapshot) {
        // Both the session and the tracked state must be in zone 84, with the match not finished
        // and a carrier name known.
        if (snapshot == null || snapshot.zone != 84 || data.zone != 84
                || data.finished || data.carrier.isEmpty()) return -2;
        if (data.carrier.equals(snapshot.name)) return snapshot.hp > 0 ? -1 : -2;
        for (PlayerScene.Player player : snapshot.players) {
            // The first remote player with the exact carrier name is returned, and only while in
            // zone 84, alive, not invisible and with abnormal not equal to 3.
            if (player.name.equals(data.carrier) && player.zone == 84 && player.dead == 0
                    && player.invisibility == 0 && player.abnormal != 3) return player.id;
        }
        return -2;
    }

    /**
     * Any other id, including 0 and -1, gets the generic label.
     */
    static String name(int id) {
        return id == BDW ? "Border Defense War"
                : id == CHAOS ? "Chaos"
                : id == JR ? "Juraid Mountain" : "Etkinlikler";
    }

    static String zoneName(int zone) {
        // Zones 55 and 86 are named directly. Other zones go through eventForZone, so zones it
        // does not map get the generic label.
        return zone == 55 ? "Forgotten Temple"
                : zone == 86 ? "Under the Castle"
                : name(eventForZone(zone));
    }

    /**
     * Rejects the request when the current event is not registrable, an earlier request is still
     * waiting, less than 1 second has passed since the last request, or a join arrives while
     * already joined.
     */
    synchronized boolean join(boolean join, double now) throws IOException {
        if (!registration(data.event) || data.waiting(now)
                || now - data.requestAt < 1 || join && data.joined) return false;
        if (join && data.signupSeconds(now) == 0) return false;
        if (!join && !data.joined) return false;
        // The packet goes out before any state changes, so an IOException from send leaves data as
        // it was. pending stores the same sub-code (0x08 join, 0x09 leave) that accept expects in
        // the reply.
        sender.send(new KoConnection.Writer().u8(0x5F)
                .u8(join ? 0x08 : 0x09).toByteArray());
        Data next = data.copy();
        next.pending = join ? 0x08 : 0x09; next.requestAt = now;
        next.message = "Sunucu yanıtı bekleniyor…"; next.revision++;
        data = next; return true;
    }

    synchronized boolean ranking(double now) throws IOException {
        // Only zones 84 and 85 have a ranking request. The sub-type sent here is the sub-code
        // accept later checks on opcode 0x80.
        int type = data.zone == 84 ? 0x02
                : data.zone == 85 ? 0x03 : 0;
        if (type == 0 || now - data.rankAt < 2) return false;
        sender.send(new KoConnection.Writer().u8(0x80).u8(type).toByteArray());
        // Only rankAt changes, so revision is not bumped.
        Data next = data.copy(); next.rankAt = now; data = next; return true;
    }

    private static String text(KoConnection.Reader reader, int maximum)
            throws IOException { return WireNames.display(reader.string(maximum)); }
    private static int count(KoConnection.Reader reader, int maximum, boolean byteCount)
            throws IOException {
        // The length prefix is one byte or two bytes, depending on the caller. Counts above the
        // limit throw, which keeps a malformed packet from driving a huge loop.
        int count = byteCount ? reader.u8() : reader.u16();
        if (count > maximum) throw new IOException("Etkinlik listesi sınırı aşıldı");
        return count;
    }

    // Accepts only the strict layouts of the event packet family.
    synchronized boolean accept(int opcode, KoConnection.Reader reader, double now)
            throws IOException {
        // The start offset is kept so that rejected sub-types can rewind the reader. A false
        // return means the packet was not handled. A true return means it was consumed, even when
        // the state ignores its content.
        int start = reader.offset;
        if (reader.remaining() == 0) return false;
        int sub = reader.data[start] & 0xff;
        // The sub-code is peeked without consuming it. For opcode 0x55 the body must be exactly 22
        // bytes (u32, u8, u64, u32, u8, u32) with 7 in the byte at offset 4.
        if (opcode == 0xE9 && sub != 0xE2 && sub != 0xD8
                || opcode == 0x80 && sub != 0x02 && sub != 0x03
                || opcode == 0x7B && sub != 0x05 || opcode == 0x92 && sub != 0x02
                || opcode == 0x55 && (reader.remaining() != 22 || reader.data[start + 4] != 7)) return false;
        if (opcode != 0x5F && opcode != 0xE9 && opcode != 0x80 && opcode != 0x7B
                && opcode != 0x55 && opcode != 0x92) return false;
        // All edits go to this copy. A throw or an early return leaves data unchanged.
        Data next = data.copy();
        if (opcode == 0x5F) {
            reader.u8();
            if (sub == 0x07) {
                // The id is read as signed 16-bit, so 0xFFFF becomes -1, which clears joined and
                // pending below. Other unregistrable ids are consumed and ignored.
                int id = (short) reader.u16();
                int seconds = reader.u16(); reader.end();
                if (!registration(id) && id != -1) return true;
                // A new round (generation bumped, registration, counts and rewards cleared) starts
                // when the id changes, or when an open signup arrives after the previous one ran
                // out. For example, signupEnd 100, now 120 and seconds 300 resets, while a refresh
                // during an open signup does not.
                if (id != next.event
                        || seconds > 0 && next.signupEnd > 0 && next.signupSeconds(now) == 0) {
                    next.generation++;
                    next.joined = false; next.pending = 0; next.total = 0;
                    next.elmo = 0; next.karus = 0; next.message = "";
                    next.rewards.clear();
                }
                // The deadline becomes absolute: now 50 plus seconds 120 gives signupEnd 170.
                next.event = id; next.signupEnd = now + seconds;
                if (id == -1) { next.joined = false; next.pending = 0; }
            } else if (sub == 0x08 || sub == 0x09) {
                int status = reader.u8(); int id = (short) reader.u16();
                reader.end(); if (!registration(id)) return true;
                // Only status 1 applies the join or leave. Any other status just clears pending
                // for the current event and shows the code.
                if (status == 1) {
                    // A confirmation for a different event adopts it as a new round. signupSeconds
                    // then reports 0 until the next signup packet arrives.
                    if (next.event != id) { next.event = id; next.generation++;
                        next.rewards.clear(); next.signupEnd = 0; }
                    next.joined = sub == 0x08; next.pending = 0;
                    next.message = sub == 0x08 ? "Katılım kaydın alındı" : "Katılım kaydın iptal edildi";
                } else if (next.event == id) {
                    next.pending = 0; next.message = "Katılım işlemi reddedildi (" + status + ")";
                }
            } else if (sub == 0x10) {
                int id = reader.u16(); int first = reader.u16();
                // The second count is present only when exactly two bytes remain. CHAOS keeps a
                // single total, while the other events split into karus and elmo.
                int second = reader.remaining() == 2 ? reader.u16() : 0; reader.end();
                if (id == next.event) {
                    if (id == CHAOS) next.total = first;
                    else { next.karus = first; next.elmo = second; }
                }
            } else if (sub == 0x01) {
                reader.end(); next.elmoScore = 0; next.karusScore = 0;
                next.carrier = ""; next.altarEnd = 0;
            } else if (sub == 0x02) {
                int mode = reader.u8(); reader.end();
                // Only mode 2 drops the carrier and the altar timer; other modes are consumed
                // without change.
                if (mode == 2) { next.carrier = ""; next.altarEnd = 0; }
            } else if (sub == 0x03) {
                long karus = reader.u32(); long elmo = reader.u32(); reader.end();
                next.karusScore = karus; next.elmoScore = elmo;
            } else if (sub == 0x31) {
                String carrier = WireNames.display(reader.string1(128)); int nation = reader.u8();
                // A named carrier stops the altar countdown, and sub 0x32 clears the carrier and
                // starts it again.
                reader.end(); next.carrier = carrier; next.altarNation = nation; next.altarEnd = 0;
            } else if (sub == 0x32) {
                int seconds = reader.u16(); reader.end(); next.carrier = ""; next.altarEnd = now + seconds;
            } else if (sub == 0x0A) {
                int id = reader.u16(); int winner = reader.u8(); long seconds = reader.u32();
                reader.end();
                // Only ids 2, 104 and CHAOS mark the match finished. Finishing also ends
                // registration and clears the signup deadline.
                if (id == 2 || id == 104 || id == CHAOS) {
                    next.finished = true; next.winner = winner;
                    next.gameEnd = now + seconds; next.joined = false; next.pending = 0; next.signupEnd = 0;
                }
            } else { reader.offset = start; return false; }
        } else if (opcode == 0xE9) {
            reader.u8();
            if (sub == 0xD8) {
                long hours = reader.u32(), minutes = reader.u32(), seconds = reader.u32();
                // Each clock field must be within clock range. clockSeconds is paired with
                // clockAt, the local time of receipt. For example, 13:05:30 gives 46800 + 300 + 30
                // = 47130.
                if (hours >= 24 || minutes >= 60 || seconds >= 60)
                    throw new IOException("Geçersiz etkinlik saati");
                int count = count(reader, 512, false);
                java.util.ArrayList<Schedule> entries = new java.util.ArrayList<>();
                for (int i = 0; i < count; i++) {
                    String entryName = text(reader, 256); long hour = reader.u32(), minute = reader.u32();
                    if (hour >= 24 || minute >= 60) throw new IOException("Geçersiz etkinlik takvimi");
                    entries.add(new Schedule(entryName, (int) hour, (int) minute));
                }
                reader.end(); next.schedule = java.util.Collections.unmodifiableList(entries);
                next.clockSeconds = (int) (hours * 3600 + minutes * 60 + seconds);
                // This branch publishes on its own and returns before the shared step at the end.
                next.clockAt = now; next.revision++; data = next; return true;
            } else {
                int type = reader.u8();
                if (type == 0) {
                    int karus = reader.u16(), elmo = reader.u16(), seconds = reader.u16(); reader.end();
                    // Counts and the signup deadline are applied only while JR is the current
                    // event.
                    if (next.event == JR) {
                        next.karus = karus; next.elmo = elmo; next.signupEnd = now + seconds;
                    }
                } else if (type == 1) {
                    int status = reader.u8(); int count = count(reader, 16, true);
                    java.util.ArrayList<Reward> rewards = new java.util.ArrayList<>();
                    for (int i = 0; i < count; i++) rewards.add(new Reward(reader.u32(), reader.u32()));
                    // Status 1, 2 and 3 map to CHAOS, BDW and JR. Other statuses are consumed and
                    // dropped. Each event's reward list replaces its previous one.
                    reader.end(); int id = status == 1 ? CHAOS : status == 2 ? BDW : status == 3 ? JR : 0;
                    if (id != 0) next.rewards.put(id, java.util.Collections.unmodifiableList(rewards));
                } else { reader.offset = start; return false; }
            }
        } else if (opcode == 0x7B) {
            reader.u8(); int seconds = reader.u16(); reader.end();
            // The countdown is applied only in event zones or zones 55 and 86, and only while the
            // match is not finished, so it cannot overwrite a finished match's timer.
            if ((eventForZone(next.zone) != 0 || next.zone == 55
                    || next.zone == 86) && !next.finished)
                next.gameEnd = now + seconds;
        } else if (opcode == 0x55) {
            long zero = reader.u32(); reader.u8(); long zeroLong = reader.u64();
            long minimumLevel = reader.u32(); int requiredClass = reader.u8(); long seconds = reader.u32();
            // The packet is accepted only when both leading fields are zero and (minimumLevel,
            // requiredClass) is (8,7), (6,11) or (9,24). Otherwise the reader is rewound and the
            // packet rejected.
            if (zero != 0 || zeroLong != 0
                    || (minimumLevel != 8 || requiredClass != 7)
                    && (minimumLevel != 6 || requiredClass != 11)
                    && (minimumLevel != 9 || requiredClass != 24)) {
                reader.offset = start; return false;
            }
            reader.end(); if (!next.finished) next.gameEnd = now + seconds;
        } else if (opcode == 0x80) {
            reader.u8(); java.util.ArrayList<Rank> ranks = new java.util.ArrayList<>();
            if (sub == 0x02) {
                // Sub 0x02 carries two lists of up to 8 entries each. The single byte after the
                // name is stored in the Rank nation field, and the two u16 values are skipped. Sub
                // 0x03 carries one list of up to 32 entries with points and deaths.
                for (int nation = 0; nation < 2; nation++) {
                    int count = count(reader, 8, false);
                    for (int i = 0; i < count; i++) {
                        String name = text(reader, 128); int unknown = reader.u8();
                        reader.u16(); reader.u16();
                        String clan = text(reader, 128); long points = reader.u32();
                        ranks.add(new Rank(name, clan, unknown, points, 0));
                    }
                }
            } else {
                int count = count(reader, 32, true);
                for (int i = 0; i < count; i++) {
                    String name = text(reader, 128); int points = reader.u16(); int deaths = reader.u16();
                    ranks.add(new Rank(name, "", 0, points, deaths));
                }
            }
            long normalExp = reader.u32(); long premiumExp = reader.u32(); reader.end();
            // The list is kept only if the current zone matches its type (84 for 0x02, 85 for
            // 0x03). A reply that arrives after leaving is consumed but dropped.
            if (next.zone == (sub == 0x02 ? 84 : 85)) {
                next.ranks = java.util.Collections.unmodifiableList(ranks);
                next.normalExp = normalExp; next.premiumExp = premiumExp;
            }
        } else {
            reader.u8(); int status = reader.u8(); reader.u16(); long score = reader.u32();
            // In zone 86 only, a nonzero status sets movie to the score and status 0 resets it.
            reader.end(); if (next.zone == 86)
                next.movie = status == 0 ? 0 : (int) score;
        }
        // Shared publish step for every branch that did not return earlier.
        next.revision++; data = next; return true;
    }
}
