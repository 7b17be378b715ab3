/*
 * Runs one game-world connection from the character screen through world entry to live play.
 * Before a character is chosen, the synchronized character-screen methods trade one request for
 * one reply on the channel. enter() or reconnect() then performs the handshake, parses the full
 * player record into current and creates the WorldInbox. After that, poll() takes one frame at a
 * time and routes it through update() to the scene, UI and combat holders under the uiState
 * monitor. snapshot() copies current into the volatile published field, which the send methods
 * read to decide whether an outgoing packet is allowed, while combat rows collect in a bounded
 * queue drained by combatEvent().
 */
package org.bellaza.preview;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public final class WorldSession implements AutoCloseable {
    /**
     * May be null; health(), reconnectContext(), beforeSelection() and closeTransport() each check
     * for that before using it.
     */
    private final KoConnection.Channel channel;
    private final String account;
    /**
     * Replaced as a whole object by the character-screen methods rather than edited in place, so a
     * reader sees either the old list or the new one.
     */
    public volatile KoConnection.Characters characters;
    /**
     * Set at the very start of enter(), before any packet is sent, so a failed entry cannot be
     * retried on the same session and the character-screen methods are refused from then on.
     */
    private boolean selected;
    /**
     * True only after the entry or reconnect handshake finishes; sendCombat, sendMovement, poll,
     * home and the camp methods all refuse or ignore calls until then.
     */
    private boolean started;
    /**
     * Live mutable player state; it is changed inside update() under the uiState monitor and never
     * handed out directly, only through copies made by snapshot().
     */
    private Snapshot current;
    /**
     * Last copy produced by snapshot(); volatile so other threads can read a whole snapshot
     * reference without the lock, and every outgoing-action gate reads this rather than current.
     */
    private volatile Snapshot published;
    final RightTopInfo rightTop = new RightTopInfo();
    final Latency latency = new Latency();
    final MovementAcks movementAcks = new MovementAcks();
    /**
     * Count of movement packets handed to the channel, copied into Snapshot.movementSent on every
     * snapshot.
     */
    private final AtomicInteger sentMoves = new AtomicInteger();
    /**
     * Each row is an int array whose first element is the event kind, for example 8, 23, 34 or
     * 288, followed by that kind's values; event() stops adding once 256 rows are queued.
     */
    private final ConcurrentLinkedQueue<int[]> combatEvents = new ConcurrentLinkedQueue<>();
    private final NpcScene npcScene = new NpcScene();
    private final PlayerScene playerScene = new PlayerScene();
    /**
     * Per-first-byte histogram of every received frame after decompression, indexed 0..255 and
     * rendered as hex counts in snapshot().
     */
    private final int[] opcodes = new int[256];
    private int packets;
    /**
     * Highest value of cmd[3] that sendMovement accepts, also passed to movement() as
     * highestSpeed; movement() itself rejects any cap above 45.
     */
    public volatile float movementLimit = 4.5f;
    /**
     * Stays null during the entry and reconnect handshakes, so receive() reads straight from the
     * channel until the handshake is done.
     */
    private WorldInbox inbox;
    /**
     * Arrival time in milliseconds of the frame being processed, used for movement acknowledgement
     * RTT and latency sampling.
     */
    private long receivedAtMs;
    /**
     * System.nanoTime() stamps that limit camp list and camp select requests to one per second
     * each.
     */
    long campListAt, campRequestAt;
    /**
     * System.nanoTime() of the last respawn request; respawn() needs 3 seconds between requests.
     */
    private long respawnAt;
    /**
     * Set by receive() when the mobile identity confirmation frame arrives; reconnect() does not
     * finish without it.
     */
    private boolean mobileIdentityAccepted;
    final ManualSelect manualSelect = new ManualSelect();
    final MobileCamps camps = new MobileCamps();
    final ZoneTransfer zoneTransfer = new ZoneTransfer();
    final SessionUiState uiState;
    final TargetInspection inspection;

    /** Null when there is no channel or no reconnect context. */
    ReconnectContext reconnectContext() {
        return channel == null ? null : channel.reconnect;
    }

    /** Socket/reader state for diagnostics. */
    String health() {
        // Read once into a local so the null test and the calls below all use the same inbox
        // reference.
        WorldInbox localInbox = inbox;
        return (channel == null ? "no-channel" : channel.health())
                + " queuedFrames=" + (localInbox == null ? 0 : localInbox.queuedFrames())
                + " readerFailure=" + (localInbox == null || localInbox.failure == null
                        ? "none" : localInbox.failure.getClass().getSimpleName());
    }

    WorldSession(KoConnection.Channel channel, String account, KoConnection.Characters characters) {
        // The player scene reports respawn and alive notices as combat events 288 and 7 through
        // this session's bounded queue.
        playerScene.respawnFx = id -> event(288, id);
        playerScene.alive = id -> event(7, id);
        this.channel = channel;
        this.account = account;
        this.characters = characters;
        // UI holders and target inspection send through sendCombat, so their packets pass the same
        // started, alive and zone-transfer checks as combat packets.
        uiState = new SessionUiState(this::sendCombat);
        uiState.character.appearance = playerScene::clanUpdate;
        uiState.genie.actor = playerScene::genie;
        inspection = new TargetInspection(this::sendCombat);
    }

    /**
     * Returns null when no event is queued, as ConcurrentLinkedQueue.poll does.
     */
    public int[] combatEvent() { return combatEvents.poll(); }
    /**
     * Prefers the last published copy, so callers see the world state once it exists and otherwise
     * get the base they passed in.
     */
    Snapshot equipmentState(Snapshot base) {
        Snapshot p = published;
        return p != null ? p : base;
    }

    private void event(int... row) {
        // Rows beyond 256 queued entries are dropped without notice, so a UI that stops draining
        // cannot make the queue grow without bound.
        if (combatEvents.size() < 256) combatEvents.add(row);
    }

    /**
     * Packets are dropped silently unless the session has started, a snapshot is published and no
     * zone transfer is in progress. A dead player can still send a packet whose first byte is 0x97
     * and second byte is 1, with at least 3 bytes in total; any other packet needs hp above 0.
     * While the genie is running, the packet is wrapped by GenieState.gameplay first.
     */
    public void sendCombat(byte[] packet) throws IOException {
        Snapshot local = published;
        if (started && local != null && (local.hp > 0
                || packet.length >= 3 && (packet[0] & 255) == 0x97 && packet[1] == 1)
                && zoneTransfer.phase == 0)
            channel.send(uiState.genie.running() ? GenieState.gameplay(packet) : packet);
    }
    /**
     * The request is the bytes 233 and 220, a 1, the previous service id as u32 and then the
     * guid's first 40 characters, one u8 each; receive() sets mobileIdentityAccepted when the
     * matching 233/220/1 confirmation comes back. Service ids below 122 are refused before
     * anything is sent.
     */
    void registerMobileIdentity(String guid, int previousServiceId) throws IOException {
        if (guid == null || !guid.matches("") || previousServiceId < 122)
            throw new IOException("");
        KoConnection.Writer writer = new KoConnection.Writer()
                .u8(233).u8(220)
                .u8(1).u32(previousServiceId);
        for (int i = 0; i < 40; i++) writer.u8(guid.charAt(i));
        channel.send(writer.toByteArray());
    }

    void appearanceCatalog(ItemCatalog itemCatalog) { playerScene.items = itemCatalog; }

    private void beforeSelection() throws IOException {
        // Character-screen operations are allowed only on a live channel before enter() has begun
        // and before a reconnect has started the session.
        if (selected || started || channel == null)
            throw new IOException("Karakter ekranı oturumu kapalı.");
    }

    /**
     * Synchronized with the other character-screen methods so their request and reply pairs cannot
     * interleave on the channel. The LILITH profile sends an empty request and other profiles send
     * the single byte 12; the reply with opcode 12 is parsed for the profile and replaces the slot
     * list, keeping the current nation.
     */
    synchronized void refreshCharacters() throws IOException {
        beforeSelection();
        channel.send(channel.profile == KoConnection.Profile.LILITH ? new byte[]{}
                : new byte[]{12});
        characters = new KoConnection.Characters(characters.nation,
                KoConnection.parseCharacters(channel.reply(12), channel.profile));
    }
    /**
     * Allowed only while the account has no nation (0) and the request is 1 or 2. The server must
     * echo the same value back. The slot list is then reset to empty under the new nation before
     * refreshCharacters(), which carries that nation into the refreshed list.
     */
    synchronized void selectNation(int nation) throws IOException {
        beforeSelection();
        if (characters.nation != 0 || nation < 1 || nation > 2)
            throw new IOException("Ulus seçimi geçersiz.");
        channel.send(new KoConnection.Writer().u8(5).u8(nation).toByteArray());
        KoConnection.Reader reader = channel.reply(5);
        int accepted = reader.u8(); reader.end();
        if (accepted != nation) throw new IOException("Sunucu ulus seçimini kabul etmedi.");
        characters = new KoConnection.Characters(nation, new ArrayList<KoConnection.CharacterInfo>());
        refreshCharacters();
    }
    /**
     * The slot must be 0..2, exist in the current list and have an empty name. The server's result
     * byte is returned unchanged; only a result of 0 triggers a list refresh, so the caller
     * decides what the other values mean.
     */
    synchronized int createCharacter(int slotIndex, CharacterDraft draft) throws IOException {
        beforeSelection();
        if (slotIndex < 0 || slotIndex >= 3 || slotIndex >= characters.slots.size()
                || !characters.slots.get(slotIndex).name.isEmpty())
            throw new IOException("Boş bir karakter yuvası seç.");
        channel.send(draft.packet(slotIndex, characters.nation));
        KoConnection.Reader reader = channel.reply(2);
        int result = reader.u8(); reader.end();
        if (result == 0) refreshCharacters();
        return result;
    }
    /**
     * The slot must exist and hold a named character, and the code must be 1..15 characters long.
     * The request is 3, the slot, the character name and then the code added by GameLog.encoded.
     * It succeeds only when the reply status is 1 and the echoed slot equals the requested one;
     * otherwise it returns false and the list is not refreshed.
     */
    synchronized boolean deleteCharacter(int slotIndex, String code) throws IOException {
        beforeSelection();
        if (slotIndex < 0 || slotIndex > 2 || slotIndex >= 3
                || slotIndex >= characters.slots.size())
            throw new IOException("Sunucu bu yuvada silmeyi desteklemiyor.");
        KoConnection.CharacterInfo victim = characters.slots.get(slotIndex);
        if (victim.name.isEmpty() || code.isEmpty() || code.length() > 15)
            throw new IOException("Silme kodunu kontrol et.");
        KoConnection.Writer request = new KoConnection.Writer()
                .u8(3).u8(slotIndex).string(victim.name);
        GameLog.encoded(request, code);
        channel.send(request.toByteArray());
        KoConnection.Reader result = channel.reply(3);
        int status = result.u8(), echoedSlot = result.u8(); result.end();
        if (status == 1 && echoedSlot == slotIndex) { refreshCharacters(); return true; }
        return false;
    }

    /**
     * Bitwise CRC-32 using the reflected polynomial 0xEDB88320, but starting from 0 and with no
     * final inversion. The result is widened to an unsigned long so it can be compared directly
     * with a u32 read from the packet; an empty array gives 0.
     */
    static long crcZero(byte[] bytes) {
        int crc = 0;
        for (byte item : bytes) {
            crc ^= item & 255;
            for (int bit = 0; bit < 8; bit++) crc = (crc >>> 1) ^ ((crc & 1) != 0 ? 0xedb88320 : 0);
        }
        return crc & 0xffffffffL;
    }

    /** 0x42 ile başlayan LZF sıkıştırılmış paketi açar; diğer paketleri aynen döndürür. */
    static byte[] decompress(byte[] bytes) throws IOException {
        // Frames that do not start with 0x42 pass through untouched, so callers can run every
        // frame through this method.
        if ((bytes[0] & 255) != 0x42) return bytes;
        KoConnection.Reader reader = new KoConnection.Reader(bytes);
        reader.u8();
        // The header after the marker is three u32 values: compressed byte count, expected output
        // size and the CRC of the output. Both sizes must lie in 1..65535, and the compressed
        // count must equal exactly the bytes that remain.
        long packed = reader.u32(), out = reader.u32(), crc = reader.u32();
        if (packed < 1 || packed > 65535 || out < 1 || out > 65535 || packed != reader.remaining())
            throw new IOException("Sıkıştırılmış dünya paketinin boyutu geçersiz.");
        byte[] output = new byte[(int) out];
        int at = 0;
        while (reader.remaining() > 0) {
            int control = reader.u8();
            // A control byte below 32 starts a literal run of control+1 bytes copied straight from
            // the input, so a control of 0 copies one byte and 31 copies 32.
            if (control < 32) {
                int length = control + 1;
                if (length > reader.remaining() || length > output.length - at)
                    throw new IOException("Eksik LZF literal alanı.");
                System.arraycopy(bytes, reader.offset, output, at, length);
                reader.skip(length); at += length; continue;
            }
            // Otherwise the top three bits give the length and the low five bits give the high
            // part of the back offset. For example, control 0x25 gives length 1 and high part 5,
            // so ref = at - 1280 - 1 - nextByte and 1 + 2 = 3 bytes are copied.
            int length = control >>> 5;
            int ref = at - ((control & 31) << 8) - 1;
            // A length field of 7 means an extra length byte follows, and it comes before the low
            // offset byte, so these two reads must stay in this order.
            if (length == 7) length += reader.u8();
            ref -= reader.u8(); length += 2;
            // The back reference must point into bytes already written and the copy must fit in
            // the output; either failure rejects the whole frame.
            if (ref < 0 || ref >= at || length > output.length - at)
                throw new IOException("Geçersiz LZF kopya alanı.");
            // Copying one byte at a time, forward, lets a reference overlap the bytes being
            // written, so a distance of 1 repeats the previous byte length times.
            for (int i = 0; i < length; i++) output[at++] = output[ref++];
        }
        // The output must be filled exactly and its CRC must match the header, so a truncated or
        // corrupted stream fails here even if every single step was in bounds.
        if (at != output.length || crcZero(output) != crc)
            throw new IOException("Sıkıştırılmış paket CRC/boyut kontrolü başarısız.");
        // Rejecting a 0x42 marker in the result keeps a frame from being expanded twice.
        if ((output[0] & 255) == 0x42)
            throw new IOException("İç içe sıkıştırılmış paket desteklenmiyor.");
        return output;
    }
    /**
     * Reads the full player record in one fixed field order, so any change in the server layout
     * shows up as a misaligned read. Coordinates arrive as u16 tenths, and the height is
     * sign-extended through a short, so a raw 65526 becomes -10 and then -1.0. The zone is not
     * part of this record and comes from the caller.
     */
    static Snapshot parseMyInfo(KoConnection.Reader reader, int zoneId) throws IOException {
        Snapshot state = new Snapshot(); state.zone = zoneId;
        state.socketId = (int) reader.u32();
        state.name = reader.string1(20);
        state.x = reader.u16() / 10f; state.z = reader.u16() / 10f; state.y = (short) reader.u16() / 10f;
        state.nation = reader.u8();
        state.race = reader.u8();
        state.classId = reader.u16();
        state.face = reader.u8();
        state.hair = reader.u32();
        state.rank = reader.u8(); state.title = reader.u8(); reader.skip(2);
        // points is sign-extended through short like the height, so raw values above 32767 become
        // negative.
        state.level = reader.u8(); state.points = (short) reader.u16();
        state.maxExp = reader.u64(); state.exp = reader.u64();
        state.loyalty = reader.u32(); state.monthlyLoyalty = reader.u32();
        // The clan name is taken from the parsed clan appearance rather than read as a separate
        // field.
        state.appearance = ClanAppearance.read(reader, true); state.clan = state.appearance.name;
        // The bytes 2, 3, 4 and 5 in that order, followed by a zero u32, act as alignment markers
        // between the clan block and the HP fields; any other value stops parsing.
        for (int id = 2; id <= 5; id++) {
            if (reader.u8() != id)
                throw new IOException("MYINFO stat alanı hizalanamadı.");
        }
        if (reader.u32() != 0) throw new IOException("MYINFO ayrılmış stat alanı değişmiş.");
        state.maxHp = (short) reader.u16(); state.hp = (short) reader.u16();
        state.maxMp = (short) reader.u16(); state.mp = (short) reader.u16();
        state.maxWeight = reader.u32(); state.weight = reader.u32();
        for (int index = 0; index < 5; index++) { state.stats[index] = reader.u8(); state.bonuses[index] = reader.u8(); }
        state.attack = reader.u16(); state.defense = reader.u16();
        for (int index = 0; index < 6; index++) state.resists[index] = reader.u8();
        state.gold = reader.u32(); state.authority = reader.u8(); state.clanRank = reader.u8(); state.personalRank = reader.u8();
        for (int index = 0; index < 9; index++) state.skills[index] = reader.u8();
        // Reads one entry for each of the 90 item slots in Snapshot.items; a sealed name and 7
        // further bytes are present only when the unique value is nonzero, so entries have
        // different lengths.
        for (int index = 0; index < state.items.length; index++) {
            Item item = new Item();
            item.id = reader.u32(); item.durability = reader.u16(); item.count = reader.u16();
            item.flag = reader.u8(); item.rental = reader.u16(); item.unique = reader.u32();
            if (item.unique != 0) {
                item.sealedName = reader.string(255);
                reader.skip(7);
            }
            item.expiration = reader.u32();
            state.items[index] = item;
        }
        // 76 zero bytes must follow the item list, and they confirm that the variable-length
        // entries above were consumed correctly.
        for (int index = 0; index < 76; index++)
            if (reader.u8() != 0) throw new IOException("MYINFO eşya sonu hizalanamadı.");
        state.accountStatus = reader.u8();
        int boundedPremiumCount = reader.u8();
        // At most 32 premium records are accepted, each one u8 and one u16.
        if (boundedPremiumCount > 32)
            throw new IOException("Geçersiz premium kayıt sayısı.");
        state.premiums = new int[boundedPremiumCount][2];
        for (int[] premium : state.premiums) { premium[0] = reader.u8(); premium[1] = reader.u16(); }
        state.premiumInUse = reader.u8();
        state.chicken = reader.u8(); state.manner = reader.u32();
        for (int index = 0; index < 5; index++) state.military[index] = reader.u8();
        reader.u8(); state.genieTime = reader.u16(); state.rebirth = reader.u8();
        for (int index = 0; index < 5; index++) state.rebirthStats[index] = reader.u8();
        state.sealedExp = reader.u64(); state.coverTitle = reader.u16(); state.skillTitle = reader.u16();
        state.returnSymbol = reader.u32(); reader.u32(); reader.u8(); reader.end();
        // Final sanity check: a name is required, the nation must be 1 or 2, the level at least 1,
        // and none of the max HP, max MP or experience values may be negative.
        if (state.name.isEmpty() || state.nation != 1 && state.nation != 2 || state.level < 1
                || state.maxHp < 0 || state.maxMp < 0 || state.exp < 0 || state.maxExp < 0)
            throw new IOException("MYINFO oyuncu değerleri geçersiz.");
        return state;
    }

    /**
     * Parses the character-select reply. Any status other than 1 is reported with the server's
     * code. The zone and position read here are what enter() passes on to parseMyInfo, and the
     * trailing u16 is read and ignored.
     */
    static Snapshot parseSelected(KoConnection.Reader reader) throws IOException {
        int status = reader.u8();
        if (status != 1) throw new IOException("Sunucu karakter seçimini reddetti (kod " + status + ").");
        Snapshot state = new Snapshot();
        state.zone = reader.u16();
        state.x = reader.u16() / 10f;
        state.z = reader.u16() / 10f;
        state.y = (short) reader.u16() / 10f;
        state.nation = reader.u8();
        reader.u16();
        reader.end();
        return state;
    }

    /**
     * Returns the next frame after decompression and session-level checks, or null when nothing
     * arrived. Before the inbox exists it blocks on the channel until absoluteNano and stamps the
     * arrival time itself; afterwards it takes the inbox's next frame together with that frame's
     * own receive time.
     */
    private byte[] receive(long absoluteNano, boolean abortOnTimeout) throws IOException {
        channel.operation.check();
        byte[] packet;
        WorldInbox localInbox = inbox;
        if (localInbox == null) {
            packet = channel.next(absoluteNano, abortOnTimeout);
            receivedAtMs = System.nanoTime() / 1_000_000L;
        } else {
            WorldInbox.Frame frame = localInbox.next();
            packet = frame == null ? null : frame.bytes;
            if (frame != null) receivedAtMs = frame.receivedMs;
        }
        if (packet == null) return null;
        packet = decompress(packet);
        // A zero result from ReconnectContext.control turns into ReconnectContext.Requested, which
        // unwinds whatever loop is reading frames.
        if (ReconnectContext.control(packet, channel.reconnect, channel) == 0)
            throw new ReconnectContext.Requested();
        // skip(2) leaves the reader on the third byte, which is already known to be 1, so the two
        // reads below require the fourth byte to be 1 as well; anything else denies the mobile
        // identity.
        if (packet.length >= 3 && (packet[0] & 255) == 0xe9
                && (packet[1] & 255) == 220
                && (packet[2] & 255) == 1) {
            KoConnection.Reader check = new KoConnection.Reader(packet);
            check.skip(2);
            if (check.u8() != 1 || check.u8() != 1)
                throw new ReconnectContext.Denied("Mobil cihaz doğrulaması reddedildi.");
            check.end();
            mobileIdentityAccepted = true;
        }
        // Counters are updated after decompression, so a compressed frame is counted under its
        // inner opcode.
        packets++;
        opcodes[packet[0] & 255]++;
        // A 0x46 frame ends the session with an error because this session cannot move to another
        // game channel.
        if ((packet[0] & 255) == 0x46)
            throw new IOException("Sunucu başka game kanalına yönlendirdi. Bu build kanal değişimini henüz desteklemiyor.");
        // A frame of exactly 233, 166, 1 is answered at once with an alive packet carrying the
        // account and the current time in milliseconds, and is still returned to the caller like
        // any other frame.
        if (packet.length == 3 && (packet[0] & 255) == 0xe9 && (packet[1] & 255) == 166
                && (packet[2] & 255) == 1)
            channel.send(CombatWire.alive(account, System.nanoTime() / 1_000_000L));
        return packet;
    }

    /**
     * Opens a fresh LILITH-profile channel from the saved context and runs the version exchange,
     * then creates a session that keeps the old nation with an empty slot list. The reconnect
     * token is zeroed after sending, even if the send fails. The loop reads at most 4096 frames
     * within 30 seconds until four things have happened: the three-byte 233/237/1 frame, an opcode
     * 13 confirmation for the old name, the player record, and mobile identity acceptance.
     */
    static WorldSession reconnect(ReconnectContext context, Snapshot old,
            boolean warData, KoConnection.Operation operation,
            String autoPotGuid, int autoPotId) throws IOException {
        KoConnection.Channel fresh = new KoConnection.Channel(
                context.host, context.port, operation, KoConnection.Profile.LILITH, true);
        WorldSession session = null;
        try {
            fresh.attachReconnect(context);
            fresh.version();
            session = new WorldSession(fresh, context.account,
                    new KoConnection.Characters(old.nation, new ArrayList<>()));
            byte[] token = context.packet(old.name, warData);
            try { fresh.send(token); } finally { Arrays.fill(token, (byte) 0); }
            long deadline = System.nanoTime() + 30_000_000_000L;
            boolean allAllowed = false, nameAllowed = false, autoPotRegistered = false;
            for (int packets = 0;
                    packets < 4096 && (!allAllowed || !nameAllowed
                            || session.current == null || !session.mobileIdentityAccepted);
                    packets++) {
                byte[] packet = session.receive(deadline, false);
                KoConnection.Reader reader = new KoConnection.Reader(packet);
                int opcode = reader.u8();
                if (opcode == 0xe9 && packet.length == 3
                        && (packet[1] & 255) == 237
                        && packet[2] == 1) {
                    allAllowed = true;
                } else if (opcode == 13) {
                    // The confirmation must hold 1, then 0, then the old character's name;
                    // anything else aborts the reconnect.
                    if (reader.u8() != 1 || reader.u8() != 0
                            || !reader.string(20).equals(old.name))
                        throw new IOException("Reconnect karakter onayı eşleşmedi.");
                    reader.end(); nameAllowed = true;
                } else {
                    // Only the first player record is taken as the session state; it must match
                    // the old name and nation, and its positionRevision is set one above the old
                    // value so movement commands built against the old revision are dropped by
                    // sendMovement.
                    if (opcode == 14 && session.current == null) {
                        session.current = parseMyInfo(reader, old.zone);
                        if (!session.current.name.equals(old.name) || session.current.nation != old.nation)
                            throw new ReconnectContext.Denied("Reconnect farklı karakter gönderdi.");
                        session.current.positionRevision = old.positionRevision + 1;
                        session.rightTop.seed(session.current);
                        // The session counts as started at once so later handshake frames go
                        // through update() like live traffic.
                        session.started = true; session.selected = true;
                        session.current.phase2Sent = true;
                    } else if (session.current != null) session.update(opcode, reader);
                    else session.initialInfo(opcode, reader);
                    // The mobile identity request is sent once, only after the other three
                    // conditions are met, and its acceptance then ends the loop.
                    if (allAllowed && nameAllowed && session.current != null && !autoPotRegistered) {
                        session.registerMobileIdentity(autoPotGuid, autoPotId);
                        autoPotRegistered = true;
                    }
                }
            }
            if (!allAllowed || !nameAllowed || session.current == null
                    || !session.mobileIdentityAccepted)
                throw new SocketTimeoutException("Yeniden bağlantı onayı tamamlanamadı.");
            fresh.send(new byte[]{});
            // Publishes the first snapshot before the inbox starts, so the send methods have a
            // published state to check.
            session.snapshot();
            session.inbox = new WorldInbox(fresh);
            return session;
        } catch (Throwable failed) {
            // On any failure, the session's transport is closed if a session was created,
            // otherwise the bare channel, and the original error is rethrown.
            if (session != null) session.closeTransport(); else fresh.close();
            throw failed;
        }
    }
    /**
     * Also republishes, since snapshot() always updates published.
     */
    Snapshot state() { return snapshot(); }

    /**
     * Enters the world in two phases. First it sends 4 with the account, the character name and 1,
     * then reads up to 256 frames in 20 seconds until the opcode 4 selection reply; the listed
     * early opcodes go to initialInfo() and all other frames are dropped. Second it sends 13/1 and
     * reads up to 1024 frames in 30 seconds until both the opcode 13 acknowledgement and the
     * player record have arrived, in either order.
     */
    public Snapshot enter(int characterIndex, KoConnection.Progress progress) throws IOException {
        if (channel.profile != KoConnection.Profile.LILITH)
            throw new IOException("Dünya giriş testi bu build'de yalnız 2609/Lilith sunucusu için hazır.");
        if (selected) throw new IOException("Bu oturumda karakter zaten seçildi; yeniden giriş yap.");
        if (characterIndex < 0 || characterIndex >= 3 || characterIndex >= characters.slots.size()
                || characters.slots.get(characterIndex).name.isEmpty())
            throw new IOException("Dolu bir karakter yuvası seç.");
        // Marked before the select request goes out, so an error anywhere below leaves the session
        // unusable for a second attempt.
        selected = true;
        String characterName = characters.slots.get(characterIndex).name;
        channel.send(new KoConnection.Writer().u8(4).string(account)
                .string(characterName).u8(1).toByteArray());
        progress.update("Karakter seçimi sunucuda bekleniyor…");
        long selectDeadline = System.nanoTime() + 20_000_000_000L;
        Snapshot selection = null;
        for (int packets = 0; packets < 256 && selection == null; packets++) {
            byte[] packet = receive(selectDeadline, false);
            KoConnection.Reader reader = new KoConnection.Reader(packet);
            int opcode = reader.u8();
            if (opcode == 4) selection = parseSelected(reader);
            else if (opcode == 153 || opcode == 196 || opcode == 19
                    || opcode == 113 || opcode == 46
                    || opcode == 151 || opcode == 233
                    || opcode == 106 || opcode == 95
                    || opcode == 123 || opcode == 128
                    || opcode == 146 || opcode == 85 || opcode == 100)
                initialInfo(opcode, reader);
        }
        if (selection == null) throw new IOException("Karakter seçimi cevabı gelmedi.");

        channel.send(new KoConnection.Writer().u8(13).u8(1).string1(characterName).toByteArray());
        progress.update("Karakter kabul edildi. Oyuncu ve dünya başlangıç bilgisi alınıyor…");
        long startDeadline = System.nanoTime() + 30_000_000_000L;
        boolean acknowledged = false;
        for (int packets = 0; packets < 1024 && (!acknowledged || current == null); packets++) {
            byte[] packet = receive(startDeadline, false);
            KoConnection.Reader reader = new KoConnection.Reader(packet);
            int opcode = reader.u8();
            // The player record is checked against the chosen slot's name and the account's
            // nation, and the zone from the selection reply is attached to it.
            if (opcode == 14) {
                current = parseMyInfo(reader, selection.zone);
                rightTop.seed(current);
                if (!current.name.equals(characterName) || current.nation != characters.nation)
                    throw new IOException("Sunucu seçilenden farklı karakter gönderdi.");
            } else if (opcode == 13) { reader.end(); acknowledged = true; }
            else if (current != null || opcode == 153 || opcode == 100
                    || opcode == 19 || opcode == 113
                    || opcode == 46 || opcode == 151 || opcode == 233
                    || NpcScene.handles(opcode) || PlayerScene.handles(opcode)) update(opcode, reader);
        }
        if (!acknowledged || current == null) throw new IOException("MYINFO ve GameStart onayı birlikte alınamadı.");
        // 13/2 is sent only after both conditions hold; then the session counts as started and the
        // inbox takes over reading.
        channel.send(new KoConnection.Writer().u8(13).u8(2).string1(characterName).toByteArray());
        started = true;
        current.phase2Sent = true;
        inbox = new WorldInbox(channel);
        return snapshot();
    }

    /**
     * Every live frame passes through here, with the whole body run under the uiState monitor.
     * Player lists are synced before and after so current.players reflects any scene change the
     * frame caused. A player waiting to regenerate keeps hp 0 even if the frame set it higher.
     * When the position revision changes, the movement correction and pending acks are cleared,
     * because acks recorded against the old revision can no longer match.
     */
    private void update(int opcode, KoConnection.Reader reader) throws IOException {
        // Saved before the body reads anything, so the error path can look at the byte that
        // followed the opcode.
        int opcodeOffset = reader.offset;
        int previousRevision = current == null ? -1 : current.positionRevision;
        try {
            synchronized (uiState) {
                syncScenePlayers();
                updateBody(opcode, reader);
                syncScenePlayers();
                if (current != null && current.awaitingRegeneration) current.hp = 0;
                if (current != null && current.positionRevision != previousRevision) {
                    current.movementCorrectionX = 0; current.movementCorrectionZ = 0;
                    movementAcks.clear();
                }
            }
        } catch (IOException e) {
            String wizTag = opcode == 233 && opcodeOffset < reader.data.length
                    ? String.format(Locale.ROOT, "", reader.data[opcodeOffset] & 255) : "";
            // Any parse failure is rethrown with the opcode in hex, the reader's offset and the
            // frame length, keeping the original exception as the cause.
            throw new IOException(String.format(Locale.ROOT,
                    "Dünya paketi 0x%02X%s (byte %d/%d): %s", opcode, wizTag,
                    reader.offset, reader.data.length, e.getMessage()), e);
        }
    }

    /**
     * Lets the genie state claim the frame first, passing the player's socket id or -1 before the
     * player record exists. Because the genie consumed the original reader, an accepted 0x97 frame
     * with at least two bytes from the start offset is read again by rightTop through a new reader
     * placed back at that offset.
     */
    private boolean geniePacket(int opcode, KoConnection.Reader reader) throws IOException {
        int start = reader.offset;
        if (!uiState.genie.accept(opcode, reader, current == null ? -1 : current.socketId, Clock.now()))
            return false;
        if (opcode == 0x97 && reader.data.length - start >= 2) {
            KoConnection.Reader all = new KoConnection.Reader(reader.data);
            all.offset = start;
            rightTop.accept(opcode, all, current);
        }
        return true;
    }

    /**
     * Handler chain for frames that arrive before the player record; the first handler to accept a
     * frame ends the chain, so the order decides who wins a shared opcode. identity.uiInfo and
     * rightTop.eventNotices are called only for their side effects and never end the chain.
     */
    private void initialInfo(int opcode, KoConnection.Reader reader) throws IOException {
        if (uiState.identity.accept(opcode, reader, current)) return;
        if (manualSelect.accept(opcode, reader)) return;
        if (uiState.achievements.accept(opcode, reader, current)) return;
        if (uiState.dailyQuests.accept(opcode, reader, Clock.now())) return;
        if (uiState.eventMail.accept(opcode, reader)) return;
        if (uiState.events.accept(opcode, reader, Clock.now())) return;
        if (uiState.collectionRace.accept(opcode, reader, Clock.now())) return;
        uiState.identity.uiInfo(opcode, reader, current);
        if (uiState.store.accept(opcode, reader)) return;
        rightTop.eventNotices(opcode, reader);
        if (uiState.noticePacket(opcode, reader)) return;
        if (geniePacket(opcode, reader)) return;
        if (rightTop.accept(opcode, reader, current)) return;
        // A 233 frame whose next bytes are 230 and 2 goes to the exchange holder; reader.u8()
        // steps past the 230 so the holder starts at the 2.
        if (opcode == 233 && reader.remaining() > 1
                && (reader.data[reader.offset] & 255) == 230
                && (reader.data[reader.offset + 1] & 255) == 2) { reader.u8(); uiState.exchange.accept(reader); }
    }

    /**
     * Main routing for live frames, again with the first accepting handler winning. Achievement,
     * mail and event holders are asked only before the player record exists, and from then on they
     * are reached through uiState.accept further down. After the shared holders, the remaining
     * opcodes are decoded directly into current, the scenes and the combat queue.
     */
    private void updateBody(int opcode, KoConnection.Reader reader) throws IOException {
        if (manualSelect.accept(opcode, reader)) return;
        if (uiState.dailyQuests.accept(opcode, reader, Clock.now())) return;
        if (current == null && uiState.achievements.accept(opcode, reader, null)) return;
        if (current == null && uiState.eventMail.accept(opcode, reader)) return;
        if (current == null && uiState.events.accept(opcode, reader, Clock.now())) return;
        // MYINFO gelmeden önceki 0x64 paketi karakter durumuna verilir.
        if (current == null && opcode == 100) {
            uiState.character.accept(opcode, reader, null);
            return;
        }
        uiState.identity.uiInfo(opcode, reader, current);
        if (uiState.store.accept(opcode, reader)) return;
        rightTop.eventNotices(opcode, reader);
        if (uiState.noticePacket(opcode, reader)) return;
        if (geniePacket(opcode, reader)) return;
        if (rightTop.accept(opcode, reader, current)) return;
        // Camp list frames are 233 followed by 220 and 2; the 220 is skipped so camps.accept
        // starts at the 2.
        if (opcode == 233 && reader.remaining() >= 2
                && (reader.data[reader.offset] & 255) == 220
                && (reader.data[reader.offset + 1] & 255) == 2) {
            reader.u8(); camps.accept(reader); return;
        }
        // Any other 233 frame that arrives before the player record falls back to the early-info
        // chain.
        if (current == null && opcode == 233) {
            initialInfo(opcode, reader);
            return;
        }
        if (opcode == 75) { zoneTransfer.list(reader); return; }
        if (opcode == 39) {
            int subcode = reader.u8();
            // Subcode 3 is a teleport: the NPC and player scenes, queued combat events, inspection
            // and loot memory are all cleared so nothing from the old zone survives. The nested
            // lock on uiState is reentrant, since update() already holds it.
            if (subcode == 3) {
                zoneTransfer.teleport(reader, current);
                npcScene.clear();
                playerScene.clear();
                combatEvents.clear();
                inspection.sceneChanged();
                synchronized (uiState) { uiState.loot.sceneChanged(); }
            } else if (subcode == 2) {
                reader.end();
                if (zoneTransfer.phase != 2)
                    throw new IOException("Beklenmeyen bölge yükleme onayı.");
                channel.send(new byte[]{});
                zoneTransfer.phase = 0;
            }
            return;
        }
        if (opcode == 233 && reader.remaining() > 0
                && (reader.data[reader.offset] & 255) == TargetInspection.HOOK) {
            reader.u8(); inspection.accept(reader, Clock.now()); return;
        }
        if (opcode == 233 && reader.remaining() > 0
                && (reader.data[reader.offset] & 255) == TargetInspection.DROP_HOOK) {
            reader.u8(); inspection.acceptDrops(reader, Clock.now()); return;
        }
        // Holders inside uiState that need the player state get the frame next. If identity then
        // demands a relog, the reconnect context is closed and Denied is thrown with the identity
        // notice. A change in the skill reset revision removes queued skill events of kind 50.
        if (current != null) {
            int beforeSkills = current.skillResetRevision;
            if (uiState.accept(opcode, reader, current)) {
                if (uiState.identity.requiresRelog) {
                    if (reconnectContext() != null) reconnectContext().close();
                    throw new ReconnectContext.Denied(uiState.identity.notice);
                }
                if (beforeSkills != current.skillResetRevision) combatEvents.removeIf(e -> e[0] == 50);
                return;
            }
        }
        if (opcode == 8) {
            // Read from the wire as type, result, attacker and target, but queued as 8, attacker,
            // target, result, type; a result of 2 also marks the target dead in the player scene.
            int type = reader.u8(); int result = reader.u8(); int attacker = (int) reader.u32(); int target = (int) reader.u32(); reader.u8(); reader.end();
            if (result == 2) playerScene.died(target);
            event(8, attacker, target, result, type);
        } else if (opcode == 34) {
            int socketId = (int) reader.u32(); int visible = reader.u8(); int maximum = (int) reader.u32(); int currentHp = (int) reader.u32(); int dedicated = (int) reader.u32(); reader.skip(9); int marker = reader.u8(); reader.end();
            // Target HP must satisfy 0 <= current <= maximum; a target at 0 is marked dead before
            // inspection and the combat queue see it.
            if (maximum < 0 || currentHp < 0 || currentHp > maximum) throw new IOException("Geçersiz hedef HP.");
            if (currentHp == 0) playerScene.died(socketId);
            inspection.health(socketId, currentHp, maximum, marker, visible, Clock.now());
            event(34, socketId, maximum, currentHp, dedicated);
        } else if (opcode == 49) {
            int skill = reader.u8();
            // Skill 5 followed by exactly 1 or 4 bytes is a short form whose single value sits at
            // index 5 of an eight-element row; every other skill frame is read as ten u32 values
            // into positions 2..11 of a twelve-element row.
            if (skill == 5 && (reader.remaining() == 1 || reader.remaining() == 4))
                event(49, 5, 0, 0, 0, reader.remaining() == 1 ? reader.u8() : (int) reader.u32(), 0, 0);
            else {
                int[] row = new int[12]; row[0] = 49; row[1] = skill;
                for (int index = 2; index < row.length; index++) row[index] = (int) reader.u32();
                event(row);
            }
        } else if (opcode == 50) {
            int subcode = reader.u8(), code = reader.u8(); reader.end();
            // Only subcodes 5 to 8 produce a combat event; other subcodes are read and ignored.
            if (subcode >= 5 && subcode <= 8) event(50, subcode, code);
        } else if (opcode == 41) {
            int[] state = PlayerScene.readStateChange(reader); playerScene.stateChange(state[0], state[1], state[2]);
            // A type 7 state change for the player's own socket id updates invisibility and is
            // also reported as a combat event.
            if (current != null && state[0] == current.socketId && state[1] == 7) { current.invisibility = state[2]; event(41, state[0], 7, state[2]); }
        } else if (PlayerScene.handles(opcode)) for (byte[] out : playerScene.accept(opcode, reader)) channel.send(out);
        else if (NpcScene.handles(opcode)) {
            // Loot records the NPC scene as it was before this frame changes it.
            synchronized (uiState) { uiState.loot.remember(npcScene.snapshot(), Clock.now()); }
            if (opcode == 17) {
                // For opcode 17 the first u32 is read twice and the offset rewound each time, so
                // npcScene.accept still parses the frame from its start; if that id is the
                // player's own, hp drops to 0 until a regeneration frame arrives.
                int op = reader.offset; event(17, (int) reader.u32()); reader.offset = op;
                int die = (int) reader.u32(); playerScene.died(die);
                if (current != null && die == current.socketId) { current.awaitingRegeneration = true; current.hp = 0; }
                reader.offset = op;
            }
            for (byte[] out : npcScene.accept(opcode, reader)) channel.send(out);
        } else if (opcode == 6) {
            // The body after the opcode must be 13 bytes (id, three u16 coordinates, u16 speed,
            // sequence) or 15 bytes, where the speed is a u32 holding raw float bits; either speed
            // is divided by 10.
            int byteLength = reader.remaining();
            if (byteLength != 13 && byteLength != 15)
                throw new IOException("Geçersiz hareket paketi uzunluğu: " + byteLength);
            int socketId = (int) reader.u32(); float x = reader.u16() / 10f; float z = reader.u16() / 10f; float y = reader.u16() / 10f;
            float speed = (byteLength == 15 ? Float.intBitsToFloat((int) reader.u32()) : reader.u16()) / 10f;
            int sequence = reader.u8(); reader.end();
            if (Float.isNaN(speed) || Float.isInfinite(speed))
                throw new IOException("Geçersiz hareket hızı.");
            playerScene.move(socketId, x, z, y, speed);
            // Movement by other players with positive speed is queued as kind 6.
            if (socketId != current.socketId && speed > 0) event(6, socketId);
            // For the player's own socket the server position replaces the local one. A reply
            // matched to a sent move supplies the correction and an RTT sample for latency. An
            // unmatched reply starts a new position revision, so pending commands built on the old
            // one are dropped.
            if (socketId == current.socketId) {
                MovementAcks.Ack ack = movementAcks.ack(x, z, sequence, current.positionRevision, receivedAtMs);
                current.x = x;
                current.z = z;
                current.y = y;
                current.movementReplies++;
                if (ack != null) {
                    current.movementCorrectionX = ack.correctionX;
                    current.movementCorrectionZ = ack.correctionZ;
                    latency.sample(ack.rtt, receivedAtMs);
                } else {
                    // Eşleşmeyen yanıt konumu yeni revizyona taşır; bekleyen onaylar atılır.
                    current.positionRevision++;
                    current.movementCorrectionX = 0;
                    current.movementCorrectionZ = 0;
                    movementAcks.clear();
                }
            }
        } else if (opcode == 18) {
            // Regeneration position with a signed height; an optional trailing byte must be 1. The
            // wait for regeneration ends and the position revision advances.
            float x = reader.u16() / 10f; float z = reader.u16() / 10f; float y = (short) reader.u16() / 10f;
            if (reader.remaining() == 1 && reader.u8() != 1)
                throw new IOException("Geçersiz yeniden doğma onayı.");
            reader.end(); current.x = x; current.z = z; current.y = y;
            current.positionRevision++; current.awaitingRegeneration = false;
            event(288, current.socketId);
        } else if (opcode == 30) {
            // Position confirmation, which moveGmBeforeScene waits for; the third u16 is read and
            // ignored, and the revision bump discards pending movement acks.
            current.x = reader.u16() / 10f;
            current.z = reader.u16() / 10f;
            reader.u16();
            reader.end();
            current.positionRevision++;
        } else if (opcode == 24 || opcode == 23) {
            // Both opcodes carry a maximum and a current value as u16, read through short so
            // values above 32767 are refused; opcode 23 sets HP and opcode 24 reuses the same two
            // fields for MP.
            short maximumHp = (short) reader.u16(), currentHp = (short) reader.u16();
            if (maximumHp < 0 || currentHp < 0) throw new IOException("Sunucudan geçersiz HP/MP değeri geldi.");
            if (opcode == 23) {
                // An attacker id is present only when exactly 4 bytes remain, otherwise -1 is
                // queued.
                int attacker = reader.remaining() == 4 ? (int) reader.u32() : -1;
                reader.end();
                if (currentHp == 0) current.awaitingRegeneration = true;
                short effectiveHp = current.awaitingRegeneration ? 0 : currentHp;
                // The HP delta is old minus new, so damage is positive: 500 falling to 380 queues
                // 23, attacker, 120. While waiting to regenerate the new HP counts as 0.
                int delta = current.hp - effectiveHp;
                if (delta != 0) event(23, attacker, delta);
                current.maxHp = maximumHp; current.hp = effectiveHp;
            } else {
                reader.end();
                // The MP delta is new minus old, the opposite sign to HP, so a gain is positive.
                int delta = currentHp - current.mp;
                if (delta != 0) event(24, delta);
                current.maxMp = maximumHp; current.mp = currentHp;
            }
        } else if (opcode == 74) {
            // The first u8 and u32 are skipped and only the gold total that follows is kept.
            reader.u8(); reader.u32(); current.gold = reader.u32();
        } else if (opcode == 14) {
            // A new player record in the middle of the session must name the same character. Tags,
            // party data, the regeneration flag and the movement reply count carry over, the zone
            // stays that of current, and the position, inventory and skill revisions each move
            // forward so observers treat all three as changed.
            Snapshot fresh = parseMyInfo(reader, current.zone);
            if (!fresh.name.equals(current.name)) throw new IOException("Oturum karakteri değişti.");
            fresh.tags.putAll(current.tags); fresh.partyState = current.partyState;
            fresh.party = current.party.clone();
            fresh.awaitingRegeneration = current.awaitingRegeneration;
            fresh.phase2Sent = started;
            fresh.positionRevision = current.positionRevision + 1;
            fresh.inventoryRevision = current.inventoryRevision + 1;
            fresh.skillResetRevision = current.skillResetRevision + 1;
            fresh.movementReplies = current.movementReplies; current = fresh; rightTop.seed(current);
        }
    }

    public Snapshot poll() throws IOException {
        // The zone transfer deadline is checked before reading, so a load that never completes
        // ends the session even while frames keep arriving.
        if (zoneTransfer.phase != 0 && System.nanoTime() > zoneTransfer.deadline)
            throw new IOException("Bölge yükleme zaman aşımı.");
        if (!started) throw new IOException("Dünya oturumu başlatılmadı.");
        // Waits up to 15 seconds with abortOnTimeout set; a null frame counts as idle and ends the
        // session only when the channel's last receipt is more than 90 seconds old.
        byte[] packet = receive(System.nanoTime() + 15_000_000_000L, true);
        if (packet != null) {
            KoConnection.Reader reader = new KoConnection.Reader(packet);
            update(reader.u8(), reader);
        } else if (channel.lastReceivedMs > 0
                && System.nanoTime() / 1_000_000L - channel.lastReceivedMs > 90_000L)
            throw new SocketTimeoutException("Sunucudan uzun süredir yanıt alınamıyor.");
        syncScenePlayers();
        // Holders are ticked and a fresh snapshot is published after every poll, whether or not a
        // frame arrived.
        uiState.tick(current, Clock.now());
        return snapshot();
    }

    /** UI işlemleri dünya güncellemesiyle aynı kilidi kullanır. */
    void characterAction(int packetCode, String value, int amount) throws IOException {
        // Does nothing until the player record exists.
        synchronized (uiState) {
            if (current != null) uiState.character.request(packetCode, value, amount, current, Clock.now());
        }
    }

    /**
     * Callback run under the uiState monitor with the live state and holders.
     */
    interface NpcWork { void run(Snapshot state, SessionUiState holders) throws IOException; }
    void commerceOperation(NpcWork work) throws IOException {
        synchronized (uiState) {
            // Skipped without the player record or during a zone transfer.
            if (current != null && zoneTransfer.phase == 0) work.run(current, uiState);
        }
    }

    /**
     * The player array is rebuilt only when the scene revision differs from the one last copied
     * into current.
     */
    private void syncScenePlayers() {
        synchronized (uiState) {
            if (current != null && current.playerRevision != playerScene.revision) {
                current.players = playerScene.snapshot();
                current.playerRevision = playerScene.revision;
            }
        }
    }

    /** NPC durumu canlı dünya güncellemesiyle aynı monitör altında değişir. */
    void npcOperation(NpcWork work) throws IOException {
        synchronized (uiState) {
            // Runs only while the player is alive, no zone transfer is in progress and no UI
            // operation is busy; NPC data in current is refreshed first so the work sees the
            // present scene.
            if (current != null && current.hp > 0 && zoneTransfer.phase == 0 && !uiState.busy()) {
                current.npcs = npcScene.snapshot();
                current.npcRevision = npcScene.revision;
                work.run(current, uiState);
            }
        }
    }

    void partyInvite(String name) throws IOException {
        synchronized (uiState) {
            if (current != null) {
                // The party state receives the current uiState info before the invite is built.
                current.partyState.info = uiState.info;
                current.partyState.invite(current, name, this::sendCombat);
            }
        }
    }
    void partyPermit(boolean allow) throws IOException {
        synchronized (uiState) { if (current != null) current.partyState.permit(allow, this::sendCombat); }
    }
    void partyRemove(int socketId) throws IOException {
        synchronized (uiState) {
            if (current != null) current.partyState.remove(socketId, current.socketId, this::sendCombat);
        }
    }
    void partyPromote(int socketId) throws IOException {
        synchronized (uiState) {
            if (current != null) current.partyState.promote(socketId, current.socketId, this::sendCombat);
        }
    }
    void removeItem(int packetCode, long serial, int location, int position) throws IOException {
        synchronized (uiState) { if (current != null) uiState.remove(current, packetCode, serial, location, position); }
    }

    /**
     * Needs current to be set. The live state is copied under the lock after syncing players and
     * merging identity tags. Right-top data, latency, counters and NPC arrays are then attached
     * outside the lock. published is assigned last, so readers never see a partly filled copy.
     */
    private Snapshot snapshot() {
        Snapshot copy;
        synchronized (uiState) {
            syncScenePlayers();
            current.tags.putAll(uiState.identity.tags);
            copy = current.copy();
        }
        copy.rightTop = rightTop.data();
        copy.pingMs = latency.value(System.nanoTime() / 1_000_000L);
        copy.inventoryBusy = uiState.busy(); copy.receivedPackets = packets;
        copy.manualSelectPrototypes = manualSelect.prototypes;
        copy.npcRevision = npcScene.revision;
        copy.npcs = npcScene.snapshot(); copy.npcMetadata = npcScene.metadata();
        copy.npcRules = npcScene.rules(); copy.npcObjects = npcScene.objects();
        copy.movementSent = sentMoves.get();
        StringBuilder seen = new StringBuilder();
        // Each opcode that was seen becomes two uppercase hex digits, a colon, its count and a
        // space, so three frames of 0x0E give "0E:3 ".
        for (int index = 0; index < opcodes.length; index++) {
            if (opcodes[index] > 0) seen.append("0123456789ABCDEF".charAt(index >>> 4))
                    .append("0123456789ABCDEF".charAt(index & 15)).append(':')
                    .append(opcodes[index]).append(' ');
        }
        copy.receivedOpcodes = seen.toString();
        published = copy;
        return copy;
    }
    /** Hareket paketi: konum, yükseklik, hız ve hareket durumu. */
    static byte[] movement(float startX, float startZ, float speed, float direction, int state)
            throws IOException { return movement(startX, startZ, speed, direction, state, 4.5f); }
    static byte[] movement(float startX, float startZ, float speed, float direction, int state,
            float highestSpeed) throws IOException {
        return movement(startX, startZ, speed, direction, state, highestSpeed, ZoneMap.DEFAULT_EXTENT);
    }
    /**
     * Builds opcode 6, then startX, startZ and max(0, speed), each in tenths as u16, then
     * direction in tenths and the state byte, then the same three position values again.
     * Coordinates must lie between 0 and the zone extent, the extent within 1..4096, speed within
     * -1000..6553.5, so 65535 tenths still fits a u16, and direction within 0 and a cap of at most
     * 45. State must be 0, 1 or 3, and it is 0 exactly when direction is 0, so direction 0 with
     * state 1 is refused.
     */
    static byte[] movement(float startX, float startZ, float speed, float direction, int state,
            float highestSpeed, int zoneExtent) throws IOException {
        if (!Float.isFinite(startX) || !Float.isFinite(speed) || !Float.isFinite(direction)
                || !Float.isFinite(startZ) || startX < 0f || startZ < 0f
                || startX > zoneExtent || startZ > zoneExtent
                || zoneExtent < 1 || zoneExtent > 4096
                || speed < -1000f || speed > 6553.5f || direction < 0f || direction > highestSpeed
                || highestSpeed > 45f || !Float.isFinite(highestSpeed)
                || state != 0 && state != 1
                && state != 3
                || state == 0 != (direction == 0f))
            throw new IOException("Geçersiz canlı hareket komutu.");
        int x = Math.round(startX * 10f), z = Math.round(startZ * 10f), y = Math.round(Math.max(0f, speed) * 10f);
        // The 1e-4 added before truncation keeps a product that lands just below a whole number,
        // such as 44.99999, from truncating to 44.
        return new KoConnection.Writer().u8(6).u16(x).u16(z).u16(y)
            .u16((int) (direction * 10f + 1e-4f)).u8(state).u16(x).u16(z).u16(y).toByteArray();
    }

    /**
     * Sends the camp list request only when camps are supported, the session has started and more
     * than a second has passed since the last request.
     */
    synchronized void requestCamps() throws IOException {
        if (camps.data.supported && started
                && System.nanoTime() - campListAt > 1_000_000_000L) {
            campListAt = System.nanoTime(); channel.send(MobileCamps.list());
        }
    }

    /**
     * Returns without sending unless the published state is in zone 21 and alive, no transfer is
     * in progress, camps are supported, a second has passed since the last request and no UI
     * operation is busy; the camp must be listed, open and not already the current one. The
     * session lock is taken before uiState here.
     */
    synchronized void selectCamp(int id) throws IOException {
        Snapshot local = published;
        long now = System.nanoTime();
        if (!started || local == null || local.zone != 21 || local.hp <= 0
                || zoneTransfer.phase != 0 || !camps.data.supported
                || now - campRequestAt < 1_000_000_000L) return;
        synchronized (uiState) { if (uiState.busy()) return; }
        for (MobileCamps.Camp target : camps.data.camps)
            if (target.id == id && target.open && id != camps.data.current) {
                campRequestAt = now; channel.send(MobileCamps.select(id)); return;
            }
    }

    void zoneLoaded(int generation) throws IOException {
        // Only phase 1 with the matching generation advances to phase 2, so a load report from an
        // earlier transfer is ignored.
        if (zoneTransfer.phase == 1 && zoneTransfer.revision == generation) {
            zoneTransfer.phase = 2;
            channel.send(new byte[]{});
        }
    }

    void openGate(int id) throws IOException {
        if (zoneTransfer.phase != 0) return;
        // The gate and its warp list and notice are reset before the request, so warps from a
        // previous gate cannot be chosen; nothing happens during a transfer.
        zoneTransfer.gate = id; zoneTransfer.warps = Collections.emptyList(); zoneTransfer.notice = "";
        channel.send(ZoneTransfer.open(id));
    }
    void selectGate(int warp) throws IOException {
        // Only warps from the last listed gate whose target zone ZoneMap supports can be chosen.
        if (zoneTransfer.phase != 0 || zoneTransfer.gate < 0) return;
        for (ZoneTransfer.Warp candidate : zoneTransfer.warps)
            if (candidate.id == warp && ZoneMap.supported(candidate.zone)) {
                channel.send(ZoneTransfer.select(zoneTransfer.gate, warp)); return;
            }
    }
    /** 0..2 konum, 3 hız, 4 hareket durumu, 5 konum revizyonu. */
    public void sendMovement(float[] cmd) throws IOException {
        // Sizes other than 6 or 8 throw, but an out-of-date command returns quietly: one sent
        // during a zone transfer, one whose revision in cmd[5] differs from the published one, for
        // example after a correction or teleport, or one sent while dead.
        Snapshot local = published;
        if (!started || local == null || cmd == null || cmd.length != 6 && cmd.length != 8)
            throw new IOException("Hareket için hazır oturum yok.");
        if (zoneTransfer.phase != 0 || (int) cmd[5] != local.positionRevision || local.hp <= 0) return;
        float modernCap = movementLimit;
        // A small tolerance lets a speed equal to the limit pass despite float rounding.
        if (cmd[3] > modernCap + 1e-4f) return;
        synchronized (uiState) {
            // The merchant state can refuse any move with positive speed.
            if (cmd[3] > 0 && !uiState.merchant.movement(WorldCombat.time())) return;
        }
        byte[] packet = movement(cmd[0], cmd[1], cmd[2], cmd[3], (int) cmd[4],
                modernCap, ZoneMap.extent(local.zone));
        // The callback given to send records the command and its send time in movementAcks, so an
        // own-movement reply can be matched to it and turned into an RTT.
        channel.send(uiState.genie.running() ? GenieState.gameplay(packet) : packet,
                () -> movementAcks.sent(cmd, System.nanoTime() / 1_000_000L));
        sentMoves.incrementAndGet();
    }

    /** Kasabaya dönüş isteği yalnız opcode'dan oluşur. */
    public void home() throws IOException {
        if (!started) throw new IOException("Kasabaya dönüş için açık oyun oturumu gerekiyor.");
        String denied = townBlocked(published);
        // A blocked request is not sent; the reason goes to the notice and the log instead.
        if (!denied.isEmpty()) {
            uiState.notice = denied;
            uiState.log.add(0, denied, 0xffff5555); return;
        }
        channel.send(new byte[]{0x48});
    }
    /** Can %50'nin altındaysa kasabaya dönüş yerelde reddedilir. */
    static String townBlocked(Snapshot state) {
        // An empty result means town return is allowed. The product is computed in long: hp 499 of
        // 1000 gives 998 < 1000 and is blocked, while hp 500 gives 1000 and is allowed.
        return state == null ? "Oturum hazır değil" : state.hp <= 0 ? "You died · önce yeniden doğmalısın"
                : state.hp * 2L < state.maxHp ? "Town için canın en az %50 olmalı (" + state.hp + " / " + state.maxHp + ")" : "";
    }
    /** Yeniden doğma isteği en fazla 3 saniyede bir gönderilir. */
    public synchronized void respawn() throws IOException {
        // Only a dead player per the published state, with no zone transfer in progress, can
        // request; calls within 3 seconds of the last request are ignored.
        if (!started || published == null || published.hp > 0 || zoneTransfer.phase != 0) return;
        long now = System.nanoTime();
        if (now - respawnAt < 3_000_000_000L) return;
        channel.send(new byte[]{}); respawnAt = now;
    }

    static byte[] gmWarp(Snapshot state, float x, float z) throws IOException {
        // Requires a started state with authority 0 that is alive, and finite coordinates inside
        // the zone extent; the packet is 30 and the coordinates in tenths, so x 100.25 becomes
        // 1003 after Math.round.
        if (state == null || !state.phase2Sent || state.authority != 0 || state.hp <= 0)
            throw new IOException("Bu konuma geçiş için canlı GM karakter gerekiyor.");
        if (!Float.isFinite(x) || !Float.isFinite(z) || x < 0 || z < 0
                || x > ZoneMap.extent(state.zone) || z > ZoneMap.extent(state.zone))
            throw new IOException("GM hedefi harita sınırları dışında.");
        return new KoConnection.Writer().u8(30)
                .u16(Math.round(x * 10)).u16(Math.round(z * 10)).toByteArray();
    }
    /** Sahneye geçmeden önce sunucunun GM konum onayını bekler. */
    public Snapshot moveGmBeforeScene(float x, float z) throws IOException {
        if (!started) throw new IOException("GM konumu için açık oyun oturumu gerekiyor.");
        channel.send(gmWarp(published, x, z));
        long deadline = System.nanoTime() + 10_000_000_000L;
        // Every frame goes through update() as usual; the wait ends on a position confirmation
        // within 0.06 of the target, enough to absorb the tenths rounding, or fails after 4096
        // frames or 10 seconds.
        for (int packetsRead = 0; packetsRead < 4096; packetsRead++) {
            byte[] packet = receive(deadline, false);
            KoConnection.Reader reader = new KoConnection.Reader(packet);
            int opcode = reader.u8();
            update(opcode, reader);
            if (opcode == 30 && Math.abs(current.x - x) < 0.06f && Math.abs(current.z - z) < 0.06f)
                return snapshot();
        }
        throw new IOException("Sunucu GM konumunu onaylamadı. GM başlangıç seçeneğini kapatıp yeniden deneyebilirsin.");
    }

    void closeTransport() throws IOException {
        // The inbox is closed before the channel it reads from.
        if (inbox != null) inbox.close();
        if (channel != null) channel.close();
    }
    @Override
    public void close() throws IOException {
        // Unlike closeTransport(), which the reconnect failure path uses, this also closes the
        // reconnect context.
        if (reconnectContext() != null) reconnectContext().close();
        closeTransport();
    }

    public static final class Item {
        public long id; public long unique; public long expiration;
        public int durability, count, flag, rental;
        public String sealedName = "";
        /**
         * Copies each field one by one; the sealed name is shared, which does not matter for an
         * immutable String.
         */
        Item copy() {
            Item item = new Item(); item.id = id; item.unique = unique; item.expiration = expiration;
            item.durability = durability; item.count = count; item.flag = flag; item.rental = rental;
            item.sealedName = sealedName; return item;
        }
    }
    /**
     * Player state as parsed and published. copy() gives the copy its own tags map, party array,
     * party state and stats, bonuses, skills and items arrays, but the Item objects inside items
     * are the same ones. Resists, military, rebirth stats, premiums, players, appearance,
     * right-top data and the NPC arrays are shared by reference. A new field also has to be added
     * to copy(), or published snapshots will carry its default.
     */
    public static final class Snapshot {
        public String name, clan;
        public ClanAppearance appearance = new ClanAppearance();
        public int rank, title, clanRank, personalRank, accountStatus;
        public int premiumInUse, chicken, genieTime, coverTitle, skillTitle;
        public int[] resists = new int[6]; public int[] military = new int[5]; public int[] rebirthStats = new int[5];
        public long manner;
        public long sealedExp;
        public int[][] premiums = new int[0][];
        public long returnSymbol;
        public int socketId, zone, nation, race, invisibility, classId, level, points, hp, maxHp, mp, maxMp;
        public float movementCorrectionX, movementCorrectionZ;
        public int pingMs = -1;
        /**
         * Positions are in world units, already divided by 10 from the wire's tenths.
         */
        public int face; public float x, y, z; public long hair, exp, maxExp, loyalty, monthlyLoyalty, gold;
        public int positionRevision, movementReplies;
        public int movementSent;
        public long maxWeight, weight, loyaltyExtra0, loyaltyClanAmount, loyaltyExtra2;
        public int attack, defense, authority, rebirth, skillResetRevision;
        public int playerRevision;
        public final int[] stats = new int[5], bonuses = new int[5], skills = new int[9];
        /**
         * parseMyInfo fills all 90 slots, and copy() copies the same 90 references.
         */
        public final Item[] items = new Item[90];

        public int inventoryRevision; public boolean inventoryBusy;
        public boolean phase2Sent;
        public boolean awaitingRegeneration;
        public int receivedPackets;
        public String receivedOpcodes;
        public Set<Integer> manualSelectPrototypes = Collections.emptySet();
        public int npcRevision;
        public float[] npcs = new float[0];
        public int[] npcMetadata = new int[0];
        public int[] npcRules = new int[0];
        public int[] npcObjects = new int[0];
        RightTopInfo.Data rightTop = RightTopInfo.EMPTY;
        public PlayerScene.Player[] players = new PlayerScene.Player[0];
        final Map<String, IdentityState.Tag> tags = new HashMap<>();
        public int[] party = new int[0];
        /**
         * Party requests use this state with sendCombat, so they obey the same send checks.
         */
        PartyState partyState = new PartyState();

        Snapshot copy() {
            Snapshot copy = new Snapshot(); copy.rightTop = rightTop; copy.appearance = appearance; copy.rank = rank; copy.title = title;
            copy.clanRank = clanRank; copy.personalRank = personalRank;
            copy.accountStatus = accountStatus; copy.premiumInUse = premiumInUse;
            copy.chicken = chicken; copy.genieTime = genieTime; copy.coverTitle = coverTitle;
            copy.skillTitle = skillTitle; copy.manner = manner; copy.sealedExp = sealedExp; copy.returnSymbol = returnSymbol;
            copy.resists = resists; copy.military = military; copy.rebirthStats = rebirthStats;
            copy.premiums = premiums; copy.players = players; copy.playerRevision = playerRevision;
            copy.tags.putAll(tags); copy.party = party.clone(); copy.partyState = partyState.copy();
            copy.name = name; copy.clan = clan; copy.socketId = socketId; copy.zone = zone; copy.nation = nation;
            copy.race = race; copy.invisibility = invisibility; copy.awaitingRegeneration = awaitingRegeneration;
            copy.classId = classId; copy.level = level; copy.points = points; copy.hp = hp; copy.maxHp = maxHp;
            copy.mp = mp; copy.maxMp = maxMp;
            copy.movementCorrectionX = movementCorrectionX; copy.movementCorrectionZ = movementCorrectionZ;
            copy.pingMs = pingMs; copy.face = face;
            copy.positionRevision = positionRevision; copy.movementReplies = movementReplies;
            copy.movementSent = movementSent; copy.attack = attack; copy.defense = defense;
            copy.authority = authority; copy.rebirth = rebirth; copy.hair = hair; copy.exp = exp; copy.maxExp = maxExp;
            copy.loyalty = loyalty; copy.monthlyLoyalty = monthlyLoyalty; copy.gold = gold;
            copy.loyaltyExtra0 = loyaltyExtra0; copy.loyaltyClanAmount = loyaltyClanAmount; copy.loyaltyExtra2 = loyaltyExtra2;
            copy.weight = weight; copy.maxWeight = maxWeight; copy.x = x; copy.y = y; copy.z = z;
            copy.skillResetRevision = skillResetRevision;
            System.arraycopy(stats, 0, copy.stats, 0, stats.length);
            System.arraycopy(bonuses, 0, copy.bonuses, 0, bonuses.length);
            System.arraycopy(skills, 0, copy.skills, 0, skills.length);
            System.arraycopy(items, 0, copy.items, 0, items.length);
            copy.inventoryRevision = inventoryRevision; copy.inventoryBusy = inventoryBusy;
            copy.receivedPackets = receivedPackets; copy.receivedOpcodes = receivedOpcodes;
            copy.phase2Sent = phase2Sent; copy.manualSelectPrototypes = manualSelectPrototypes;
            copy.npcRevision = npcRevision; copy.npcs = npcs; copy.npcMetadata = npcMetadata;
            copy.npcRules = npcRules; copy.npcObjects = npcObjects;
            return copy;
        }
    }
    /** Hareket onaylarından ölçülen son gecikme; 10 saniyeden eskiyse geçersizdir. */
    static final class Latency {
        long measured; int ms = -1;
        synchronized void sample(long rtt, long now) {
            // RTTs outside 0..5000 ms are ignored and leave the previous sample in place.
            if (rtt < 0 || rtt > 5000) return; ms = (int) rtt; measured = now;
        }
        synchronized int value(long now) {
            // Returns -1 until a sample exists, and again once the last sample is more than 10 000
            // ms older than now.
            return ms < 0 || now - measured > 10_000L ? -1 : ms;
        }
    }
}
