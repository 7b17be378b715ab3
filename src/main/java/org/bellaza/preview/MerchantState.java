/*
 * Tracks one player's market-stall session and a cache of nearby stalls. The player either runs
 * their own stall (opening, preparing, going live, closing) or visits another player's stall
 * (looking, shopping, closing). Each outgoing action checks the phase, sends one packet through
 * the sender and records in `pending` which reply subcode it awaits. accept() parses replies and
 * advances the phase only when a reply matches `pending` and the `offered` copy. tick() runs
 * periodically to prune stalls, close on zone change, death or distance, flag a lost reply after
 * 20 seconds, and request previews. `revision` doubles as a token callers must echo back.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class MerchantState {
    /**
     * Own stalls move OPENING, PREPARE, LIVE, CLOSING; visits move LOOKING, SHOP, CLOSING; IDLE is
     * the only phase in which active() can be false.
     */
    static final int IDLE = 0, OPENING = 1, PREPARE = 2, LIVE = 3, LOOKING = 4, SHOP = 5, CLOSING = 6;
    /**
     * Caps single prices, totals and gold after a sale; it lies below Integer.MAX_VALUE
     * (2,147,483,647), so capped values also fit a signed int.
     */
    static final long LIMIT = 2_100_000_000L;

    /**
     * mode 0 sells and 1 buys, matching Stall.type; peer is the visited stall's id and stays -1
     * for the player's own stall; pending is the awaited subcode, 0 when none; epoch changes only
     * in clear().
     */
    int phase, mode, peer = -1, zone = -1, pending, pendingSlot = -1, epoch, revision;
    /**
     * Volatile because it can be toggled from another thread; it only gates preview requests in
     * tick().
     */
    volatile boolean previewsEnabled = true;
    /**
     * sent is the time of the last send, used for the 20 second timeout; previewQuery starts at
     * -100 so the first tick may query; uncertain keeps active() true and blocks edits until
     * clear().
     */
    double sent, previewQuery = -100; boolean uncertain; String notice = "", name = ""; InfoMessages info = InfoMessages.NONE;
    /**
     * Insertion-ordered so stall() can evict the oldest entry once 4096 are cached.
     */
    final Map<Integer, Stall> stalls = new LinkedHashMap<>();
    /**
     * Remembers the kc flag of each confirmed add, keyed by its source, to fill in replies that
     * omit the currency byte.
     */
    final Map<Integer, Boolean> sourceCurrency = new HashMap<>();
    /**
     * Item id to total inventory count at the last check, used to work out how much a buying stall
     * received.
     */
    final Map<Long, Long> boughtBaseline = new HashMap<>();
    /**
     * Ids of stall owners seen in the player list; only these stalls are pruned when the player
     * disappears.
     */
    final Set<Integer> seenActors = new HashSet<>();
    /**
     * entries always holds 12 non-null Entry objects, an empty slot having item.id 0; offered is
     * the request still awaiting confirmation.
     */
    Entry[] entries = empty(); Entry offered; final WorldCombat.Sender sender;

    /**
     * Cached view of another player's stall; all arrays have 12 slots and priceKnown marks slots
     * whose price came from a listing or preview; previewAt starts at -100 so a new stall can be
     * previewed at once.
     */
    static final class Stall { int id, type; boolean premium; String text = ""; long[] items = new long[12], prices = new long[12]; boolean[] priceKnown = new boolean[12], kc = new boolean[12]; double previewAt = -100; }
    /**
     * source is an absolute inventory index (14..41) or -1; kc, when set, skips the gold check in
     * transact(); copy() also copies the item.
     */
    static final class Entry { WorldSession.Item item = new WorldSession.Item(); long price; int source = -1; boolean kc;
        Entry copy() { Entry copied=new Entry(); copied.item=item.copy(); copied.price=price; copied.source=source; copied.kc=kc; return copied; } }

    MerchantState(WorldCombat.Sender sender) { this.sender = sender; }
    /**
     * A fresh array of blank entries, so slot lookups never see null.
     */
    static Entry[] empty() { Entry[] result=new Entry[12]; for(int i=0;i<12;i++) result[i]=new Entry(); return result; }
    boolean active() { return phase != IDLE || uncertain; }
    /**
     * Edits are allowed only while preparing with no reply outstanding and no lost reply.
     */
    boolean editable() { return phase == PREPARE && pending == 0 && !uncertain; }
    /**
     * Only records the message and bumps revision; callers reset pending and offered themselves.
     */
    void fail(String text) { notice = text; info.fail(text); revision++; }
    /**
     * && binds tighter than ||, so PREPARE, LIVE and OPENING always count as own, while CLOSING
     * counts only when peer < 0.
     */
    boolean own() { return phase == PREPARE || phase == LIVE || phase == OPENING || phase == CLOSING && peer < 0; }
    /**
     * Every stall packet starts with 104 and a subcode, mirroring the 104 branch of accept().
     */
    static KoConnection.Writer packet(int subcode) { return new KoConnection.Writer().u8(104).u8(subcode); }
    /**
     * Records the awaited subcode and send time, which tick() uses to detect a missing reply.
     */
    void send(KoConnection.Writer writer, int waiting, double time) throws IOException { sender.send(writer.toByteArray()); pending = waiting; sent = time; revision++; }
    /**
     * Resets the session but keeps the stall cache, zone, mode and name; bumping epoch tells
     * holders of older state that a reset happened.
     */
    void clear() { phase = IDLE; peer = -1; pending = 0; offered = null; entries = empty(); boughtBaseline.clear(); sourceCurrency.clear(); uncertain = false; notice = ""; epoch++; revision++; }

    /**
     * Ignored while active, when dead, or for a type other than 0 or 1; type 0 sends and awaits
     * subcode 1, type 1 uses 33, and accept() moves to PREPARE on result 1.
     */
    void open(WorldSession.Snapshot snapshot, int type, double time) throws IOException {
        if (active() || snapshot.hp <= 0 || type < 0 || type > 1) return;
        clear(); zone = snapshot.zone; mode = type; phase = OPENING; name = snapshot.name;
        send(packet(type == 0 ? 1 : 33), type == 0 ? 1 : 33, time); notice = "Pazar izni bekleniyor";
    }

    /**
     * Only plain items qualify: no flag, rental or expiration, a known server item, and countable
     * not 2.
     */
    static boolean transferable(WorldSession.Item item, ItemCatalog.Row row) {
        return item != null && item.id > 0 && item.count > 0 && item.flag == 0 && item.rental == 0
                && item.expiration == 0 && row != null && row.serverItem && row.countable != 2;
    }
    /**
     * Stackable rows (countable 1, kind not 255) allow up to the stack size capped at 9999, so a
     * stack of 12000 gives 9999; anything else allows exactly 1.
     */
    static int maxCount(WorldSession.Item item, ItemCatalog.Row row) { return row != null && row.countable == 1 && row.kind != 255 ? Math.min(item.count, 9999) : 1; }

    int free() { for(int i=0;i<12;i++) if (entries[i].item.id == 0) return i; return -1; }

    /**
     * Stops one inventory slot from backing two entries.
     */
    boolean sourceUsed(int source) { for(Entry entry:entries) if (entry.item.id != 0 && entry.source == source) return true; return false; }

    /**
     * Selling stalls only; source is an absolute index 14..41 and basisRevision must equal the
     * inventory revision, so the caller chose from the current inventory.
     */
    void add(WorldSession.Snapshot snapshot, int source, int slot, int count, long price, boolean kc, int basisRevision, ItemCatalog catalog, double time) throws IOException {
        if (!editable() || mode != 0 || source < 14 || source >= 42 || slot < 0 || slot >= 12 || entries[slot].item.id != 0
                || sourceUsed(source) || basisRevision != snapshot.inventoryRevision || price < 1 || price > LIMIT || count < 1) return;
        WorldSession.Item item = snapshot.items[source]; ItemCatalog.Row row = catalog.get(item.id);
        if (!transferable(item, row) || count > maxCount(item, row)) { fail("Eşya veya adet pazar için uygun değil"); return; }
        // Wearable items must be fully repaired: durability must equal the row's useDuration.
        if (row.kind != 255 && row.useDuration > 1 && item.durability != row.useDuration) { fail("Pazara koymadan önce eşyayı tamamen tamir ettir"); return; }
        Entry entry=new Entry(); entry.item=item.copy(); entry.item.count=count; entry.price=price; entry.source=source; entry.kc=kc;
        // The entry is not stored yet; accept() sub 3 stores it only if the reply matches offered,
        // and the wire carries source relative to 14.
        offered=entry; pendingSlot=slot; send(new KoConnection.Writer().u8(233).u8(181).u8(3)
                .u32(item.id).u16(count).u32(price).u8(source-14).u8(slot).u8(0).u8(kc ? 1 : 0), 3, time);
        notice = "Pazar eşyası onaylanıyor";
    }

    /**
     * Buying lists are built locally with no packet; expected must equal revision, and each item
     * id may appear only once.
     */
    void want(ItemCatalog catalog, long itemId, int count, long price, int slot, int expected) throws IOException {
        if (!editable() || mode != 1 || revision != expected || slot < 0 || slot >= 12 || entries[slot].item.id != 0
                || count < 1 || count > 9999 || price < 1 || price > LIMIT) return;
        // Non-stackable rows and kind 255 rows accept only count 1.
        ItemCatalog.Row row=catalog.get(itemId); if (row == null || !row.serverItem || row.countable == 2 || row.countable != 1 && count != 1 || row.kind == 255 && count != 1) return;
        for(Entry entry:entries) if (entry.item.id == itemId) { fail("Bu eşya zaten alış listesinde"); return; }
        Entry entry=new Entry(); entry.item.id=itemId; entry.item.count=count; entry.price=price; entries[slot]=entry; revision++;
    }

    /**
     * A buying entry is removed locally; a selling entry asks the server and is cleared when sub 4
     * confirms pendingSlot.
     */
    void remove(int slot, double time) throws IOException {
        if (!editable() || slot < 0 || slot >= 12 || entries[slot].item.id == 0) return;
        if (mode == 1) { entries[slot] = new Entry(); revision++; return; }
        pendingSlot=slot; send(packet(4).u8(slot), 4, time);
    }
    /**
     * Empty entries add 0 because price and count are 0; e.g. 1000 × 5 plus 200 × 10 gives 7000.
     * Each term is at most LIMIT × 9999, which fits a long.
     */
    long commitment() { long total=0; for(Entry entry:entries) total+=entry.price*entry.item.count; return total; }

    /**
     * Requires the expected revision, a living player in the zone where the stall was opened, and
     * at least one entry.
     */
    void publish(WorldSession.Snapshot snapshot, String title, int expected, double time) throws IOException {
        if (!editable() || revision != expected || snapshot.hp <= 0 || snapshot.zone != zone) return;
        int count=0; for(Entry entry:entries) if (entry.item.id != 0) count++; if (count == 0) return;
        if (mode == 1) {
            // The whole buying commitment must be between 1 and LIMIT and covered by current gold.
            long total=commitment(); if (total < 1 || total > LIMIT || total > snapshot.gold) { fail("Alış pazarı toplam tutarı Noah bakiyeni aşıyor"); return; }
            // Non-empty entries are packed to the front in send order, so entries in slots 2 and 7
            // become slots 0 and 1 and local indices match the list sent.
            KoConnection.Writer writer=packet(34).u8(count); Entry[] copy=empty(); int index=0;
            for(Entry entry:entries) if (entry.item.id != 0) { writer.u32(entry.item.id).u16(entry.item.count).u32(entry.price); copy[index++]=entry; }
            // Inventory totals at publish become the baseline that sub 38 compares against.
            entries=copy; boughtBaseline.clear(); boughtBaseline.putAll(SessionUiState.itemTotals(snapshot.items));
            send(writer, 34, time);
        } else {
            // A null title becomes empty; it is trimmed and cut to 40 characters.
            String text=title == null ? "" : title.trim(); if (text.length() > 40) text=text.substring(0,40);
            send(packet(7).string(text), 7, time);
        }
        notice="Pazar kuruluyor";
    }

    /**
     * Needs a cached stall of another living player in the same zone within 25 units; stall.type
     * decides subcode 5 or 35.
     */
    void look(WorldSession.Snapshot snapshot, int peerId, double time) throws IOException {
        Stall stall=stalls.get(peerId); PlayerScene.Player player=TradeState.player(snapshot,peerId);
        if (active() || stall == null || player == null || player.dead != 0 || peerId == snapshot.socketId || player.zone != snapshot.zone || snapshot.hp <= 0 || distance(snapshot,player) > 25) return;
        clear(); zone=snapshot.zone; peer=peerId; mode=stall.type; name=player.name; phase=LOOKING;
        send(packet(stall.type == 0 ? 5 : 35).u32(peerId), stall.type == 0 ? 5 : 35, time); notice="Pazar listesi bekleniyor";
    }
    /**
     * Horizontal distance over x and z only.
     */
    static double distance(WorldSession.Snapshot snapshot, PlayerScene.Player player) { return Math.hypot(player.x-snapshot.x,player.z-snapshot.z); }

    /**
     * Stackable items first try a matching unflagged stack that stays at or under 9999 (a stack of
     * 9990 takes 5 more but not 10), then the first empty slot; -1 if neither exists.
     */
    int destination(WorldSession.Snapshot snapshot, Entry entry, int count, ItemCatalog catalog) {
        ItemCatalog.Row row=catalog.get(entry.item.id);
        if (row != null && row.countable == 1 && row.kind != 255) for(int i=14;i<42;i++) {
            WorldSession.Item item=snapshot.items[i];
            if (item.id == entry.item.id && item.count + count <= 9999 && item.flag == 0 && item.rental == 0 && item.expiration == 0 && item.unique == 0) return i;
        }
        for(int i=14;i<42;i++) if (snapshot.items[i].id == 0) return i; return -1;
    }
    /**
     * Picks the first inventory slot of the wanted item with enough count and the same durability
     * as the request.
     */
    int sellSource(WorldSession.Snapshot snapshot, Entry entry, int count, ItemCatalog catalog) {
        for(int i=14;i<42;i++) {
            WorldSession.Item item=snapshot.items[i];
            if (item.id == entry.item.id && item.count >= count && item.durability == entry.item.durability && transferable(item,catalog.get(item.id))) return i;
        }
        return -1;
    }

    /**
     * Both tokens must match, so a purchase is never based on a stale listing or inventory.
     */
    void transact(WorldSession.Snapshot snapshot, int slot, int count, int basisRevision, int basisInventory, ItemCatalog catalog, double time) throws IOException {
        if (phase != SHOP || pending != 0 || uncertain || basisRevision != revision || basisInventory != snapshot.inventoryRevision || slot < 0 || slot >= 12 || count < 1 || snapshot.hp <= 0) return;
        Entry entry=entries[slot]; PlayerScene.Player player=TradeState.player(snapshot,peer);
        if (player == null || player.dead != 0 || player.zone != snapshot.zone || distance(snapshot,player) > 25 || entry.item.id == 0 || count > maxCount(entry.item,catalog.get(entry.item.id))) return;
        // e.g. price 2,000,000 × 2000 = 4,000,000,000 exceeds LIMIT and fails before sending.
        long total=entry.price*count; if (total < 1 || total > LIMIT) { fail("Toplam fiyat sınırı aşıldı"); return; }
        int other;
        if (mode == 0) {
            // Entries flagged kc skip the gold check.
            if (!entry.kc && total > snapshot.gold) { fail("Yeterli Noah yok"); return; }
            other=destination(snapshot,entry,count,catalog); if (other < 0) { fail("Envanterde uygun boş yuva yok"); return; }
            send(packet(6).u32(entry.item.id).u16(count).u8(slot).u8(other-14),6,time);
        } else {
            other=sellSource(snapshot,entry,count,catalog); if (other < 0) { fail("İstenen eşya, adet ve tam dayanıklılık sağlanmıyor"); return; }
            // Selling to a buying stall must not push gold past LIMIT.
            if (snapshot.gold + total > LIMIT) { fail("Noah sınırı aşılacak"); return; }
            send(packet(36).u8(other-14).u8(slot).u16(count),36,time);
        }
        // The copy records the requested count and inventory slot, which the sub 6 or 37 reply
        // must match.
        pendingSlot=slot; offered=entry.copy(); offered.item.count=count; offered.source=other; notice="Alışveriş sonucu bekleniyor";
    }

    /**
     * Returns true only when nothing is active; a visit is closed, and the own stall blocks
     * movement.
     */
    boolean movement(double time) throws IOException { if (!active()) return true; if (peer >= 0) close(time); return false; }
    boolean canConfirmMove() { return own() && (phase == PREPARE || phase == LIVE) && pending == 0 && !uncertain; }
    /**
     * Sends 8 when visiting, 2 for an own selling stall and 39 for an own buying stall; repeated
     * calls while closing do nothing.
     */
    void close(double time) throws IOException { if (phase == IDLE || phase == CLOSING) return; int code=peer >= 0 ? 8 : (mode == 0 ? 2 : 39); phase=CLOSING; send(packet(code),code,time); notice="Pazar kapanış onayı bekleniyor"; }

    void tick(WorldSession.Snapshot snapshot, double time) throws IOException {
        // Only owners seen here are added, so a stall whose owner was never listed is never pruned
        // below.
        for(PlayerScene.Player player:snapshot.players) if (stalls.containsKey(player.id)) seenActors.add(player.id);
        Iterator<Integer> known=seenActors.iterator();
        while(known.hasNext()) { int id=known.next(); if (TradeState.player(snapshot,id) == null) { stalls.remove(id); known.remove(); } }
        // A zone change drops all cached stalls; an active session is closed and marked uncertain,
        // since its reply may never arrive.
        if (zone != -1 && zone != snapshot.zone) { stalls.clear(); seenActors.clear(); if (active()) { close(time); uncertain=true; } zone=snapshot.zone; }
        if (!active()) {
            // Request a price preview of the nearest stall not previewed in the last 10 seconds.
            if (!previewsEnabled || time - previewQuery < .5) return;
            // Starting best at 26 limits candidates to stalls within 26 units; a missing owner
            // scores 100 and is never chosen.
            Stall closest=null; double best=26;
            for(Stall stall:stalls.values()) { PlayerScene.Player player=TradeState.player(snapshot,stall.id); double distance=player == null ? 100 : distance(snapshot,player); if (stall.id != snapshot.socketId && distance < best && time-stall.previewAt > 10) { best=distance; closest=stall; } }
            // Sent directly rather than through send(), so pending and revision stay untouched.
            if (closest != null) { sender.send(packet(49).u32(closest.id).toByteArray()); previewQuery=time; closest.previewAt=time; }
            return;
        }
        if (phase != CLOSING && snapshot.hp <= 0) { close(time); return; }
        if (phase == SHOP) { PlayerScene.Player player=TradeState.player(snapshot,peer); if (player == null || player.dead != 0 || distance(snapshot,player) > 30) { close(time); return; } }
        // After 20 seconds without a reply the state stays uncertain until clear(), blocking
        // further actions.
        if (pending != 0 && time - sent > 20 && !uncertain) { uncertain=true; fail("Pazar yanıtı belirsiz; tekrar işlem yapmadan yeniden giriş yap."); }
    }

    /**
     * Returns the cached stall or creates it, evicting the oldest once 4096 are held; type and
     * premium are overwritten each call.
     */
    Stall stall(int id, int type, boolean premium) {
        Stall stall=stalls.get(id);
        if (stall == null) { if (stalls.size() >= 4096) stalls.remove(stalls.keySet().iterator().next()); stall=new Stall(); stall.id=id; stalls.put(id, stall); }
        stall.type=type; stall.premium=premium; return stall;
    }
    /**
     * Reads id, count, durability and price, plus extra item data when asked; rejects count over
     * 9999 or price over LIMIT.
     */
    static Entry readEntry(KoConnection.Reader reader, boolean withSpecial) throws IOException { Entry entry=new Entry(); entry.item.id=reader.u32(); entry.item.count=reader.u16(); entry.item.durability=reader.u16(); entry.price=reader.u32(); if (withSpecial) TradeState.special(reader, entry.item); if (entry.item.count > 9999 || entry.price > LIMIT) throw new IOException("Geçersiz pazar fiyat/adet"); return entry; }

    /**
     * Returns false only for subcodes other than 104 and 105; malformed payloads throw
     * IOException.
     */
    boolean accept(int subcode, KoConnection.Reader reader, WorldSession.Snapshot snapshot) throws IOException {
        // Region stall list (1) and single stall slot removal (2).
        if (subcode == 105) {
            int mode=reader.u8();
            // The whole batch is parsed and checked before anything is stored, so a bad record
            // changes no cache.
            if (mode == 1) { int count=reader.u16(); if (count > 4096) throw new IOException("Pazar bölge kapasitesi"); ArrayList<Stall> batch=new ArrayList<>(); for(int i=0;i<count;i++) { Stall stall=new Stall(); stall.id=(int)reader.u32(); stall.type=reader.u8(); stall.premium=reader.u8() != 0; if (stall.type > 1) throw new IOException("Pazar türü"); batch.add(stall);} reader.end(); for(Stall stall:batch) stall(stall.id,stall.type,stall.premium); }
            else if (mode == 2) { int id=(int)reader.u32(); reader.u8(); reader.u8(); int slot=reader.u8(); reader.end(); if (slot >= 12) throw new IOException("Pazar bölge yuvası"); Stall stall=stalls.get(id); if (stall != null) { stall.items[slot]=0; stall.priceKnown[slot]=false; } }
            else return true;
            revision++; return true;
        }
        if (subcode != 104) return false;
        int sub=reader.u8();
        // A removal naming the player's own stall resets the session; one naming the visited stall
        // closes the visit.
        if (sub == 2 || sub == 39) { int id=(int)reader.u32(); reader.end(); stalls.remove(id); if (id == snapshot.socketId && own()) clear(); else if (id == peer) close(WorldCombat.time()); revision++; }
        else if (sub == 40) { int id=(int)reader.u32(); long[] itemsArray=new long[12]; for(int i=0;i<4;i++) itemsArray[i]=reader.u32(); reader.end(); Stall stall=stall(id,1,false); stall.items=itemsArray; Arrays.fill(stall.priceKnown,false); revision++; }
        else if (sub == 1 || sub == 33) { short result=(short)reader.u16(); reader.end(); if (phase != OPENING || pending != sub) return true; if (result == 1) { phase=PREPARE; pending=0; notice="Eşya ve birim fiyatı ekle"; revision++; } else { clear(); fail("Pazar açılamadı (" + result + "): bölge, seviye ve mevcut işlemlerini kontrol et"); } }
        else if (sub == 3) {
            int result=reader.u16();
            if (result == 0) {
                // A rejection body is 16 bytes, or 17 when a currency byte follows.
                if (reader.remaining() != 16 && reader.remaining() != 17) throw new IOException("Pazar ret yanıtı boyutu");
                long item=reader.u32(); int count=reader.u16(); long offsets=reader.u32(), price=reader.u32(); int source=reader.u8(), slot=reader.u8(), currency=reader.remaining() == 1 ? reader.u8() : -1; reader.end();
                // offsets must equal source + slot, a consistency check on the echoed request.
                if (source >= 28 || slot >= 12 || offsets != source + slot || currency > 1) throw new IOException("Pazar ret yanıtı alanları");
                // Fails the add only if every field echoes the offered request; otherwise the
                // rejection is ignored.
                if (phase == PREPARE && mode == 0 && pending == 3 && offered != null && slot == pendingSlot && source + 14 == offered.source && item == offered.item.id && count == offered.item.count && price == offered.price && (currency < 0 || currency == 1 == offered.kc)) { pending=0; offered=null; fail("Eşya eklenemedi; sunucu fiyat/eşya koşullarını kontrol et"); }
            } else if (result == 1) {
            Entry entry=readEntry(reader,false); int source=reader.u8(), slot=reader.u8(), currency=reader.remaining() > 0 ? reader.u8() : -1; if (currency > 1) throw new IOException("Pazar para birimi");
            // With no currency byte, kc comes from the pending request or from sourceCurrency.
            entry.source=source+14; entry.kc=currency < 0 ? (pending == 3 && offered != null ? offered.kc : sourceCurrency.getOrDefault(source < 14 ? source+14 : source,false)) : currency == 1; reader.end();
            if (slot >= 12 || pending == 3 && source >= 28) throw new IOException("Pazar ekleme yuvası");
            // A confirmation that differs from offered in any field throws rather than storing it.
            if (phase == PREPARE && mode == 0 && pending == 3) { if (offered == null || slot != pendingSlot || entry.item.id != offered.item.id || entry.item.count != offered.item.count || entry.price != offered.price || entry.source != offered.source || entry.kc != offered.kc) throw new IOException("Pazar ekleme yanıtı eşleşmiyor"); entries[slot]=entry; sourceCurrency.put(entry.source,entry.kc); notice="Eşya eklendi"; pending=0; offered=null; revision++; }
            else if (phase == LIVE && mode == 0) { if (source >= 14 && source < 42) entry.source=source; entries[slot]=entry; revision++; } }
            else throw new IOException("Pazar ekleme sonucu");
        }
        else if (sub == 4) { short result=(short)reader.u16(); int slot=result == 1 ? reader.u8() : -1; reader.end(); if (slot >= 12) throw new IOException("Pazar çıkarma yuvası"); if (pending == 4) { if (result == 1 && slot == pendingSlot) entries[slot]=new Entry(); else fail("Pazar eşyası kaldırılamadı (" + result + ")"); pending=0; revision++; } }
        else if (sub == 7) {
            int result=reader.u16();
            // A failed result still ends the packet; it fails the action only if the publish was
            // pending.
            if (result != 1) { reader.end(); if (pending == 7) { pending=0; fail("Pazar kurulamadı (" + result + ")"); } return true; }
            String text=WireNames.display(reader.string(256)); int id=(int)reader.u32(); boolean premium=reader.u8() != 0; long[] itemsArray=new long[12];
            // Caches the listing; the stall goes LIVE only when the id is the player's own and the
            // publish is pending.
            for(int i=0;i<12;i++) itemsArray[i]=reader.u32(); reader.end(); Stall stall=stall(id,0,premium); stall.items=itemsArray; Arrays.fill(stall.priceKnown,false); stall.text=text; if (id == snapshot.socketId && pending == 7) { phase=LIVE; pending=0; notice="Satış pazarı açık"; } revision++;
        }
        else if (sub == 34) { int result=reader.u8(); reader.end(); if (pending == 34) { pending=0; if (result == 1) { phase=LIVE; notice="Alış pazarı açık"; } else fail("Alış pazarı kurulamadı"); revision++; } }
        else if (sub == 5 || sub == 35) {
            // Subcode 5 reads a signed 16-bit result, 35 an 8-bit one; result -7 carries the name
            // of whoever is viewing the stall.
            int result=sub == 5 ? (short)reader.u16() : reader.u8();
            if (result != 1) { String reason=result == -7 ? WireNames.display(reader.string1(255)) : ""; reader.end(); if (phase == LOOKING) { clear(); fail(reason.isEmpty() ? "Pazar listesi açılamadı (" + result + ")" : "Pazarı şu anda " + reason + " inceliyor"); } return true; } int id=(int)reader.u32(); Entry[] shop=empty(); for(int i=0;i<12;i++) shop[i]=readEntry(reader,sub==5); if (sub==5) for(Entry entry:shop) entry.kc=reader.u8()!=0; reader.end();
            // Only the awaited reply for this peer installs the listing and copies ids, prices and
            // currency into the cache.
            if (phase == LOOKING && id == peer && pending == sub) { entries=shop; phase=SHOP; pending=0; notice="Birim fiyatı ve adedi kontrol ederek işlem yap"; Stall stall=stall(id,sub==5 ? 0 : 1, stalls.containsKey(id) && stalls.get(id).premium); for(int i=0;i<12;i++) { stall.items[i]=shop[i].item.id; stall.prices[i]=shop[i].price; stall.kc[i]=shop[i].kc; stall.priceKnown[i]=stall.items[i]>0; } revision++; }
        }
        else if (sub == 6) {
            int result=(short)reader.u16(); long item=0; int count=0, slot=-1, source=-1;
            // count is the stall's remaining count after the purchase; 0 empties the slot.
            if (result == 1) { item=reader.u32(); count=reader.u16(); slot=reader.u8(); source=reader.u8(); if (slot >= 12 || source >= 28 || count > 9999) throw new IOException("Pazar satın alma yanıtı"); }
            reader.end(); if (pending != 6) return true; if (result == 1) { if (offered == null || item != offered.item.id || slot != pendingSlot || source + 14 != offered.source) throw new IOException("Pazar satın alma eşleşmesi"); entries[slot].item.count=count; if (count==0) entries[slot]=new Entry(); info.success("Pazardan satın alındı"); } else fail("Satın alma reddedildi (" + result + ")"); pending=0; offered=null; revision++;
        }
        else if (sub == 38) {
            // Remaining wanted count is derived from the inventory growth since the last baseline.
            int slot=reader.u8(); reader.u16(); String merchant=WireNames.display(reader.string(255)); reader.end(); if (slot >= 12) throw new IOException("Alış pazarı satın alınan yuva");
            // e.g. the baseline held 10 of an item and the inventory now holds 15, so 5 were
            // bought; a wanted count of 8 drops to 3, and the new totals become the baseline.
            if (phase == LIVE && mode == 1) { Entry entry=entries[slot]; Map<Long,Long> now=SessionUiState.itemTotals(snapshot.items); long bought=now.getOrDefault(entry.item.id,0L)-boughtBaseline.getOrDefault(entry.item.id,0L); if (bought > 0) { entry.item.count=(int)Math.max(0,entry.item.count-bought); if (entry.item.count==0) entries[slot]=new Entry(); } boughtBaseline.clear(); boughtBaseline.putAll(now); }
            info.system(merchant+" alış pazarına eşya sattı"); revision++;
        }
        else if (sub == 37) {
            // On success the reply carries the slot, the remaining wanted amount and the inventory
            // slot that was sold from.
            int result=reader.u8(); if (result != 1) { reader.end(); if (pending == 36) { pending=0; fail("Pazara satış reddedildi"); } return true; } int slot=reader.u8(), amount=reader.u16(), source=reader.u8(), remaining=reader.u16(); reader.end(); if (slot >= 12 || source >= 28 || amount > 9999 || remaining > 9999) throw new IOException("Alış pazarı sonuç yuvası");
            // The reply's slots must match the pending request; the entry takes the remaining
            // amount and empties at 0.
            if (pending == 36) { if (offered == null || slot != pendingSlot || source + 14 != offered.source) throw new IOException("Alış pazarı yanıtı eşleşmiyor"); entries[slot].item.count=amount; if (amount == 0) entries[slot]=new Entry(); pending=0; offered=null; notice="Satış tamamlandı"; info.success(notice); revision++; }
        }
        else if (sub == 36) { int result=reader.u8(); reader.end(); if (result != 1 && pending == 36) { pending=0; fail("Pazara satış reddedildi"); } }
        else if (sub == 9) { long item=reader.u32(); String buyer=WireNames.display(reader.string(255)); reader.end(); info.system(buyer+" pazardan "+info.name(item)+" aldı"); revision++; }
        else if (sub == 8 || sub == 41) { reader.u16(); reader.end(); if (peer >= 0 && phase == CLOSING) clear(); }
        else if (sub == 50) {
            if (reader.u8() != 1) { reader.end(); return true; }
            int id=(int)reader.u32(), type=reader.u8(); boolean premium=reader.u8() != 0;
            if (type > 1) throw new IOException("Pazar fiyat türü");
            // Premium selling stalls report 8 prices and others 4, 5 bytes each, so a premium
            // selling preview is 40 bytes.
            int slots=type == 0 && premium ? 8 : 4;
            if (reader.remaining() != slots*5) throw new IOException("Pazar fiyat listesi boyutu");
            long[] prices=new long[12]; boolean[] currency=new boolean[12];
            for(int i=0;i<slots;i++) { prices[i]=reader.u32(); int value=reader.u8(); if (value > 1) throw new IOException("Pazar para birimi"); currency[i]=value != 0; } reader.end();
            // Ignored when the cached stall differs in type or premium; a price counts as known
            // only where an item id is present.
            Stall stall=stalls.get(id); if (stall == null || stall.type != type || stall.premium != premium) return true; stall.prices=prices; stall.kc=currency; for(int i=0;i<slots;i++) stall.priceKnown[i]=stall.items[i]>0; revision++;
        }
        else if (sub == 49) {
            if (reader.u8() != 1) return true; int id=(int)reader.u32(), type=reader.u8(); boolean premium=reader.u8() != 0; if (type > 1) throw new IOException("Pazar liste türü");
            // Reads up to 12 item ids, as many as remain; missing slots stay 0 and all prices
            // become unknown.
            long[] itemsArray=new long[12]; for(int i=0;reader.remaining() > 0 && i < 12;i++) itemsArray[i]=reader.u32(); reader.end(); Stall stall=stall(id,type,premium); stall.items=itemsArray; Arrays.fill(stall.priceKnown,false); revision++;
        }
        else return true;
        return true;
    }
}
