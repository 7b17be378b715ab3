/*
 * Exchanges started from an inventory item (the right-click exchange) under 0xE9 0xE6. The server
 * lists which item ids can be exchanged (sub 2, also sent before the character info); view asks
 * what an item in a bag slot turns into (sub 4) and exchange trades a count of it for one of the
 * quoted rewards (sub 5). Only one request waits at a time: the reply, a rejection the server
 * writes as a chat line (SessionUiState hands those to rejection), or tick after ten seconds ends
 * it. Sub 0 and the other 0xE6 statuses belong to SessionUiState, so accept leaves them unread.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Item-to-reward exchange requests and the list of exchangeable items. */
final class RightExchange {
    static final int SUB = 0xE6, LIST = 2, VIEW = 4, EXCHANGE = 5, MAX_REWARDS = 32;

    /** One quoted reward: amount of item id. */
    static final class Reward {
        final long id; final int amount;
        Reward(long id, int amount) { this.id = id; this.amount = amount; }
    }

    final WorldCombat.Sender sender;
    InfoMessages info = InfoMessages.NONE;
    final Set<Long> exchangeable = new HashSet<>();
    /** The item whose rewards are quoted, 0 for none; rewards is unmodifiable. */
    long viewed;
    List<Reward> rewards = Collections.emptyList();
    boolean pending;
    int kind, revision;
    double sent;
    String notice = "";

    RightExchange(WorldCombat.Sender sender) { this.sender = sender; }

    boolean busy() { return pending; }

    void fail(String text) { notice = text; info.fail(text); revision++; }

    /** Bag slots only (14..41), holding the confirmed item and count, on a living character. */
    private boolean holds(WorldSession.Snapshot s, int slot, long item, int count) {
        WorldSession.Item held = slot < 14 || slot >= 42 ? null : s.items[slot];
        return s.hp > 0 && held != null && item != 0 && held.id == item && held.count >= count;
    }

    void view(WorldSession.Snapshot s, int slot, long item, int count, double now) throws IOException {
        if (pending) { fail("Önceki değişim yanıtı bekleniyor"); return; }
        if (!holds(s, slot, item, Math.max(1, count)) || s.items[slot].count != count) { fail("Eşya değişti; tekrar seç"); return; }
        if (!exchangeable.contains(item)) { fail("Bu eşya değiştirilemez"); return; }
        send(new KoConnection.Writer().u8(0xE9).u8(SUB).u8(VIEW).u8(slot - 14).u32(item), VIEW, now);
        notice = "Değişim listesi bekleniyor";
    }

    void exchange(WorldSession.Snapshot s, int slot, long item, int amount, long reward, double now) throws IOException {
        if (pending) { fail("Önceki değişim yanıtı bekleniyor"); return; }
        if (amount < 1 || !holds(s, slot, item, amount)) { fail("Eşya veya adet değişti; tekrar seç"); return; }
        boolean quoted = false;
        for (Reward r : rewards) quoted |= r.id == reward;
        if (viewed != item || !quoted) { fail("Önce değişim listesini aç"); return; }
        send(new KoConnection.Writer().u8(0xE9).u8(SUB).u8(EXCHANGE).u8(slot - 14).u32(item).u16(amount).u32(reward), EXCHANGE, now);
        notice = "Değişim sunucuda bekleniyor";
    }

    private void send(KoConnection.Writer writer, int waiting, double now) throws IOException {
        pending = true; kind = waiting; sent = now;
        try { sender.send(writer.toByteArray()); } catch (IOException e) { pending = false; throw e; }
        revision++;
    }

    void tick(double now) {
        if (pending && now - sent > 10) { pending = false; fail("Değişim yanıtı gelmedi; envanteri kontrol et"); }
    }

    /** A server refusal sent as a chat line settles the waiting request. */
    void rejection(String message) {
        if (!pending) return;
        pending = false; fail(message.isEmpty() ? "Değişim reddedildi" : message);
    }

    /**
     * Called with the reader just past 0xE6. Sub 2: u8 mode (1 replaces the list, else adds), u16
     * count, count u32 item ids. Sub 4: u8 result, then on 1 u32 item, u8 count and count
     * (u32 id, u16 amount) rewards. Sub 5: u8 result, then on 1 u32 reward and u16 amount.
     */
    boolean accept(KoConnection.Reader reader) throws IOException {
        if (reader.remaining() < 1) return false;
        int sub = reader.data[reader.offset] & 255;
        if (sub == LIST) {
            reader.u8(); int mode = reader.u8(), count = reader.u16();
            List<Long> ids = new ArrayList<>();
            for (int i = 0; i < count; i++) ids.add(reader.u32());
            reader.end();
            if (mode == 1) exchangeable.clear();
            exchangeable.addAll(ids); revision++;
            return true;
        }
        if (sub != VIEW && sub != EXCHANGE) return false;
        reader.u8();
        int result = reader.u8();
        if (sub == VIEW) {
            long item = 0; List<Reward> quoted = new ArrayList<>();
            if (result == 1) {
                item = reader.u32(); int count = reader.u8();
                if (count > MAX_REWARDS) throw new IOException("Geçersiz değişim listesi");
                for (int i = 0; i < count; i++) quoted.add(new Reward(reader.u32(), reader.u16()));
            }
            reader.end();
            if (!pending || kind != VIEW) return true;
            pending = false;
            if (result != 1) { fail("Değişim listesi alınamadı"); return true; }
            viewed = item; rewards = Collections.unmodifiableList(quoted); notice = ""; revision++;
            return true;
        }
        long reward = 0; int amount = 0;
        if (result == 1) { reward = reader.u32(); amount = reader.u16(); }
        reader.end();
        if (!pending || kind != EXCHANGE) return true;
        pending = false;
        if (result != 1) { fail("Değişim reddedildi (" + result + ")"); return true; }
        notice = info.name(reward) + " x" + amount + " değişimle alındı"; info.success(notice); revision++;
        return true;
    }
}
