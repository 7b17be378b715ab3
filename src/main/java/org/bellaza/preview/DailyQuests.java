/*
 * The daily quests: the server sends the day's list with the time left until the daily reset
 * (before the character info and whenever it changes) and a progress line per kill or state
 * change, all under 0xE9 sub 0xB8. accept turns the reset countdown into an absolute time on the
 * caller's clock and publishes an unmodifiable list, so a panel can read quests() without the
 * session lock.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Daily quest list, progress and reset time. */
final class DailyQuests {
    static final int SUB = 0xB8, LIST = 1, PROGRESS = 2, MAX = 32;
    /** Quest states. */
    static final int OPEN = 0, CLAIMED = 2;

    /** One quest: kills of needed, and the reward given on claim. */
    static final class Quest {
        final int id, state, kills, needed; final long reward, rewardCount;
        Quest(int id, int state, int kills, int needed, long reward, long rewardCount) {
            this.id = id; this.state = state; this.kills = kills; this.needed = needed;
            this.reward = reward; this.rewardCount = rewardCount;
        }
    }

    private volatile List<Quest> quests = Collections.emptyList();
    /** Absolute reset time on the caller's clock; 0 until a list arrives. */
    volatile double resetAt;
    volatile int revision;

    DailyQuests(WorldCombat.Sender sender) {}

    List<Quest> quests() { return quests; }

    /**
     * Sub 1: u8 count, count × (u16 id, u8 state, u16 kills, u16 needed, u32 reward item, u32
     * reward count), u32 seconds to the reset. Sub 2: u16 id, u8 state, u16 kills; an unknown id
     * is ignored. Other subs are left unread.
     */
    synchronized boolean accept(int opcode, KoConnection.Reader reader, double now) throws IOException {
        if (opcode != 0xE9 || reader.remaining() < 2 || (reader.data[reader.offset] & 255) != SUB) return false;
        int start = reader.offset; reader.u8();
        int type = reader.u8();
        if (type == LIST) {
            int count = reader.u8();
            if (count > MAX) throw new IOException("Günlük görev listesi sınırı aşıldı");
            List<Quest> list = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                int id = reader.u16(), state = reader.u8(), kills = reader.u16(), needed = reader.u16();
                if (state > CLAIMED) throw new IOException("Geçersiz günlük görev durumu");
                list.add(new Quest(id, state, kills, needed, reader.u32(), reader.u32()));
            }
            long seconds = reader.u32(); reader.end();
            quests = Collections.unmodifiableList(list); resetAt = now + seconds;
        } else if (type == PROGRESS) {
            int id = reader.u16(), state = reader.u8(), kills = reader.u16(); reader.end();
            if (state > CLAIMED) throw new IOException("Geçersiz günlük görev durumu");
            List<Quest> list = new ArrayList<>(quests);
            for (int i = 0; i < list.size(); i++) {
                Quest q = list.get(i);
                if (q.id == id) list.set(i, new Quest(id, state, Math.min(kills, q.needed), q.needed, q.reward, q.rewardCount));
            }
            quests = Collections.unmodifiableList(list);
        } else { reader.offset = start; return false; }
        revision++;
        return true;
    }
}
