/*
 * Item upgrades at the anvil. The server answers an upgrade under opcode 0x5B: on success the bag
 * slot now holds the upgraded item id, on failure the item is gone, and a refusal changes
 * nothing. While an upgrade waits, the Noah it costs (a gold drop reported by 0x4A) is held back
 * by deferGold and named in the result line instead of a separate currency line. One upgrade waits
 * at a time, for ten seconds at most.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.Locale;

/** Anvil upgrade results and the gold they cost. */
final class AnvilState {
    static final int OPCODE = 0x5B, SUCCESS = 1, DESTROYED = 0;

    InfoMessages info = InfoMessages.NONE;
    boolean pending;
    double sent;
    /** Noah spent on the upgrade in flight, reported with its result. */
    long cost;
    int revision;
    String notice = "";

    AnvilState(WorldCombat.Sender sender) {}

    boolean busy() { return pending; }

    void fail(String text) { notice = text; info.fail(text); revision++; }

    void tick(double now) {
        if (pending && now - sent > 10) { pending = false; cost = 0; fail("Yükseltme yanıtı gelmedi; envanteri kontrol et"); }
    }

    /** True when the drop is the waiting upgrade's price and its line is left to the result. */
    boolean deferGold(long previous, long current) {
        if (!pending || current >= previous) return false;
        cost += previous - current;
        return true;
    }

    /**
     * 0x5B: u8 result. 1 (upgraded): u8 bag slot (0..27), u32 new item id. 0 (destroyed): u8 bag
     * slot, u32 old item id. Any other result is a refusal with nothing after it.
     */
    boolean accept(int opcode, KoConnection.Reader reader, WorldSession.Snapshot snapshot, ItemCatalog catalog) throws IOException {
        if (opcode != OPCODE) return false;
        int result = reader.u8();
        String price = cost > 0 ? String.format(Locale.ROOT, " · -%,d Noah", cost) : "";
        pending = false; cost = 0;
        if (result != SUCCESS && result != DESTROYED) { reader.end(); fail("Yükseltme reddedildi (" + result + ")" + price); return true; }
        int slot = reader.u8(); long item = reader.u32(); reader.end();
        if (slot >= 28) throw new IOException("Geçersiz yükseltme yuvası");
        WorldSession.Item held = snapshot.items[14 + slot];
        if (result == SUCCESS) {
            if (held != null) { held = held.copy(); held.id = item; snapshot.items[14 + slot] = held; snapshot.inventoryRevision++; }
            notice = info.name(item) + " yükseltildi" + price; info.success(notice);
        } else {
            snapshot.items[14 + slot] = new WorldSession.Item(); snapshot.inventoryRevision++;
            fail("Yükseltme başarısız; " + info.name(item) + " yok oldu" + price);
        }
        revision++;
        return true;
    }
}
