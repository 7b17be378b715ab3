/*
 * Implements a blocking TCP client that frames, optionally encrypts or scrambles, and parses
 * little-endian packets for two protocol profiles. It is used to fetch server lists, check
 * versions and releases, and log an account into a login server and then a game server. Each
 * public entry point opens a Channel per connection and registers it with a caller-supplied
 * Operation, so closing that Operation aborts every socket. Requests go out through Channel.send,
 * and matching replies are read with Channel.reply and decoded by Reader. loginAccount returns an
 * AccountGrant holding a password copy, and connectGame or authenticate use that grant to build
 * the game-login packet and hand the open channel to a WorldSession.
 */
package org.bellaza.preview;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

/** Client side of the OpenKO and Lilith TCP protocol (little-endian frames). */
public final class KoConnection {
    /** OpenKO 1298 revision expected in the version reply. */
    public static final int VERSION = 1298;

    /** Launcher release expected by checkRelease. */
    public static final int CLIENT_RELEASE = 2609;

    /** Game revision expected in the Lilith version reply. */
    public static final int LILITH_GAME_VERSION = 2585;

    /**
     * Selects the wire variant. LILITH adds RC4 scrambling of sent frames, a request number in
     * list requests, extra per-server fields, four character slots of 17 items, and skipping of
     * side notifications. OPENKO_1298 takes an encryption key from the version reply.
     */
    public enum Profile { LILITH, OPENKO_1298 }
    /**
     * Receives user-facing status strings at fixed steps of the login flow.
     */
    public interface Progress { void update(String s); }
    /** Asked before taking over a session the game server reports as already active. */
    public interface LoginConfirmation { boolean confirm(String currentCharacter) throws IOException; }

    /**
     * One entry of a parsed server list. serverId and groupId are read from the wire only under
     * LILITH and are otherwise 0.
     */
    public static final class Server {
        public final String host, name;
        public final int users;
        public final int serverId, groupId;
        Server(String host, String name, int users) { this(host, name, users, 0, 0); }
        Server(String host, String name, int users, int serverId, int groupId) {
            this.host = host; this.name = name; this.users = users;
            this.serverId = serverId; this.groupId = groupId;
        }
        /**
         * users below zero print as full ("dolu"). parseServers produces negatives by casting the
         * u16 count to short, so a raw 0xFFFF shows as -1 and therefore as full.
         */
        @Override public String toString() { return name + " — " + host + (users < 0 ? " (dolu)" : " (" + users + " oyuncu)"); }
    }

    /**
     * One character slot. items and durability are parallel arrays of itemSlots length, where
     * index i of each describes the same slot. parseCharacters fills the fields, and rebirth stays
     * 0 under OPENKO_1298.
     */
    public static final class CharacterInfo {
        public final long[] items;
        public final int[] durability;
        CharacterInfo(int itemSlots) { items = new long[itemSlots]; durability = new int[itemSlots]; }
        public String name;
        public int race, classId, level, rebirth;
        public int face;
        public long hair;
        public int zone;
    }
    /**
     * nation holds the game-login status (0, 1 or 2) passed in by finishGameLogin. slots is empty
     * when that status is 0.
     */
    public static final class Characters {
        public final int nation;
        public final List<CharacterInfo> slots;
        Characters(int nation, List<CharacterInfo> slots) { this.nation = nation; this.slots = slots; }
    }

    /**
     * Largest payload accepted by frame and by every reply read. next raises the receive limit to
     * 65535 for LILITH.
     */
    static final int MAX_FRAME = 32767;

    /** Authenticated login-server grant; keeps the account secret until closed to build game-login packets. */
    public static final class AccountGrant implements AutoCloseable {
        public final String account;
        public final List<Server> servers;
        /**
         * The grant's own password array. close zeroes it and sets it to null, and null is how the
         * other methods detect a closed grant.
         */
        private char[] password;

        /**
         * Takes the password array as given, and copies servers into an unmodifiable list so later
         * changes to the caller's list are not seen.
         */
        private AccountGrant(String account, char[] password, List<Server> servers) {
            this.account = account;
            this.password = password;
            this.servers = Collections.unmodifiableList(new ArrayList<>(servers));
        }

        /**
         * Builds command 0x01 credentials from the stored password. It is synchronized with close,
         * so the array cannot be wiped while the packet is being built.
         */
        private synchronized byte[] gamePacket() throws IOException {
            if (password == null) throw new IOException("Hesap oturumu kapandı. Yeniden giriş yap.");
            return credentials(0x01, account, password);
        }

        /**
         * Fails once the grant is closed. Otherwise it hands the channel's endpoint, the account
         * and the stored password to a ReconnectContext.
         */
        synchronized ReconnectContext reconnect(Channel channel) throws IOException {
            if (password == null) throw new IOException("Hesap oturumu kapandı.");
            return new ReconnectContext(channel.host, channel.port, account, password);
        }

        /**
         * Idempotent: a second call finds password already null and does nothing.
         */
        @Override public synchronized void close() {
            if (password != null) { java.util.Arrays.fill(password, '\0'); password = null; }
        }
    }

    /**
     * Cancellation scope shared by every Channel of one user action. close sets the flag and
     * closes all registered sockets, which makes reads blocked on them fail. Any later register or
     * check then throws.
     */
    public static final class Operation implements AutoCloseable {
        private final List<Socket> sockets = new ArrayList<>();
        private boolean cancelled;

        /**
         * A socket registered after cancellation is closed at once, so no new connection survives
         * a cancel.
         */
        synchronized void register(Socket socket) throws IOException {
            if (cancelled) { socket.close(); throw new IOException("İşlem iptal edildi."); }
            sockets.add(socket);
        }

        synchronized void check() throws IOException {
            if (cancelled) throw new IOException("İşlem iptal edildi.");
        }

        /**
         * May be called from another thread. Because it is synchronized with register, no socket
         * can slip in between setting the flag and closing the list.
         */
        @Override public synchronized void close() {
            cancelled = true;
            for (Socket socket : sockets) try { socket.close(); } catch (IOException ignored) {}
            sockets.clear();
        }
    }

    /**
     * Symmetric byte-wise XOR. Each output byte is the input XOR bits 8–15 of a running int
     * product, XOR the key byte picked by round % 8 (low byte first), XOR a length constant. Since
     * the keystream depends only on position, key and length, applying it twice restores the
     * input, which is why serverDecrypted reuses it.
     */
    static byte[] crypt(byte[] data, long key) {
        byte[] out = new byte[data.length];
        key ^= 0x1234567890123456L;
        // Length-dependent mask: for a 10-byte input, 10 * 0x9d = 1570, and 1570 & 0xFF = 0x22.
        int xor = (data.length * 0x9d) & 0xFF;
        // rand wraps in int arithmetic as it is multiplied each round. Only its second byte feeds
        // the output.
        for (int round = 0, rand = 0x86d; round < data.length; round++, rand *= 0x87b)
            out[round] = (byte) (data[round] ^ ((rand >>> 8) & 0xFF) ^ ((key >>> ((round % 8) * 8)) & 0xFF) ^ xor);
        return out;
    }

    /** RC4 scramble applied to Lilith frames. */
    static byte[] rc4(byte[] data) {
        final byte[] key = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        // Standard RC4 key scheduling over the 8-byte key.
        final int[] s = new int[256];
        for (int i = 0; i < 256; i++) s[i] = i;
        for (int i = 0, j = 0; i < 256; i++) {
            int tmp = s[i];
            j = (j + tmp + (key[i % key.length] & 0xFF)) & 0xFF;
            s[i] = s[j]; s[j] = tmp;
        }
        // Keystream generation. The state is rebuilt on every call, so each frame is scrambled
        // from the start of the same keystream, and calling rc4 again undoes it.
        byte[] out = new byte[data.length];
        for (int k = 0, i = 0, j = 0; k < data.length; k++) {
            i = (i + 1) & 0xFF;
            int tmp = s[i];
            j = (j + tmp) & 0xFF;
            s[i] = s[j]; s[j] = tmp;
            out[k] = (byte) (data[k] ^ s[(s[i] + tmp) & 0xFF]);
        }
        return out;
    }

    /**
     * Writing u16 little-endian turns 0x55AA into bytes AA 55 and 0xAA55 into 55 AA, matching what
     * readFrame checks. For example, payload {0xF5} becomes AA 55 01 00 F5 55 AA.
     */
    static byte[] frame(byte[] payload) throws IOException {
        if (payload.length < 1 || payload.length > MAX_FRAME) throw new IOException("Geçersiz paket boyutu.");
        return new Writer().u16(0x55AA).u16(payload.length).bytes(payload).u16(0xAA55).toByteArray();
    }

    static byte[] readFrame(InputStream input) throws IOException {
        return readFrame(input, MAX_FRAME);
    }

    static byte[] readFrame(InputStream input, int maxFrame) throws IOException {
        // DataInputStream adds no buffering, so no bytes past this frame are taken from the
        // underlying stream. A stream ending mid-frame raises EOFException.
        DataInputStream in = new DataInputStream(input);
        if (in.readUnsignedByte() != 0xAA || in.readUnsignedByte() != 0x55)
            throw new IOException("KO paket başlığı eşleşmedi.");
        // Little-endian length. Zero and anything above maxFrame are rejected before allocating.
        int size = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
        if (size < 1 || size > maxFrame) throw new IOException("Geçersiz paket boyutu.");
        byte[] payload = new byte[size];
        in.readFully(payload);
        if (in.readUnsignedByte() != 0x55 || in.readUnsignedByte() != 0xAA)
            throw new IOException("KO paket sonu eşleşmedi.");
        return payload;
    }

    /**
     * Plaintext is u32 sequence, then the payload, then the inverted CRC32 of those two, and the
     * whole is passed through crypt. The intermediate copies are zeroed before returning.
     */
    static byte[] clientEncrypted(byte[] payload, long key, int sequence) {
        Writer packet = new Writer().u32(sequence).bytes(payload);
        byte[] unprotected = packet.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(unprotected);
        java.util.Arrays.fill(unprotected, (byte) 0);
        // ~ on the long value also sets its upper 32 bits, but u32 writes only the low 32, so just
        // the inverted checksum reaches the packet.
        packet.u32(~crc.getValue());
        byte[] protectedPacket = packet.toByteArray();
        packet.wipe();
        byte[] encrypted = crypt(protectedPacket, key);
        java.util.Arrays.fill(protectedPacket, (byte) 0);
        return encrypted;
    }

    /**
     * Decrypts with the same crypt. Bytes 0 and 1 must be FC 1E and byte 4 must be 0; bytes 2–3
     * are not checked. Returns a separate copy from index 5, so an 8-byte frame yields 3 bytes
     * starting with the opcode, and the full decrypted buffer is wiped either way.
     */
    static byte[] serverDecrypted(byte[] frame, long key) throws IOException {
        byte[] decrypted = crypt(frame, key);
        try {
            if (decrypted.length < 6 || decrypted[0] != (byte) 0xFC || decrypted[1] != 0x1E
                    || decrypted[4] != 0x00) throw new IOException("Oyun sunucusu şifreleme biçimi eşleşmedi.");
            return Arrays.copyOfRange(decrypted, 5, decrypted.length);
        } finally {
            java.util.Arrays.fill(decrypted, (byte) 0);
        }
    }

    static List<Server> parseServers(Reader response, Profile profile) throws IOException {
        // The LILITH reply echoes request number 1, which listRequest sends as 01 00.
        if (profile == Profile.LILITH && response.u16() != 1)
            throw new IOException("Sunucu listesi istek numarası eşleşmedi.");
        // The count is a single byte, so at most 255 servers are read.
        int count = response.u8();
        List<Server> servers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String host = response.string(253);
            if (profile == Profile.LILITH) {
                String route = response.string(253);
                if (!route.isEmpty() && !route.equals("0.0.0.0")) host = route;
            }
            String serverName = response.string(128);
            short userCount = (short) response.u16();
            int serverId = 0, groupId = 0;
            if (profile == Profile.LILITH) {
                // Keeps serverId and groupId, then reads and discards two more u16 values, two u8
                // values and four strings so the cursor reaches the next record.
                serverId = response.u16(); groupId = response.u16(); response.u16(); response.u16();
                response.u8(); response.u8();
                for (int extra = 0; extra < 4; extra++) response.string(4096);
            }
            // Only the host matters here, since 15001 lies inside the accepted port range. An
            // entry with a malformed host aborts the whole list.
            validateEndpoint(host, 15001);
            servers.add(new Server(host, serverName, userCount, serverId, groupId));
        }
        // Rejects trailing bytes, so any change in record layout surfaces as an error instead of
        // misaligned data.
        response.end();
        return servers;
    }

    /**
     * LILITH replies carry sub-command 1 before the result byte, and the result must also be 1.
     * LILITH reads four slots of 17 items with a u32 hair and u16 zone; OPENKO_1298 reads three
     * slots of 8 items with u8 for both.
     */
    static List<CharacterInfo> parseCharacters(Reader response, Profile profile) throws IOException {
        boolean lilith = profile == Profile.LILITH;
        if (lilith && response.u8() != 1) throw new IOException("Karakter listesi alt komutu eşleşmedi.");
        if (response.u8() != 1) throw new IOException("Sunucu karakter listesini sağlayamadı.");
        List<CharacterInfo> chars = new ArrayList<>();
        for (int i = 0; i < (lilith ? 4 : 3); i++) {
            CharacterInfo character = new CharacterInfo(lilith ? 17 : 8);
            character.name = response.string(20);
            character.race = response.u8(); character.classId = response.u16(); character.level = response.u8();
            if (lilith) character.rebirth = response.u8();
            character.face = response.u8(); character.hair = lilith ? response.u32() : response.u8();
            character.zone = lilith ? response.u16() : response.u8();
            for (int item = 0; item < character.items.length; item++) {
                character.items[item] = response.u32(); character.durability[item] = response.u16();
            }
            chars.add(character);
        }
        response.end();
        return chars;
    }

    static void validateEndpoint(String host, int port) throws IOException {
        if (host == null || host.length() > 253 || !host.matches("[A-Za-z0-9][A-Za-z0-9.:-]*") || port < 1 || port > 0xFFFF)
            throw new IOException("Geçerli oyun IP/domain ve port gir. SQL bağlantı metni veya URL kullanma.");
    }

    /**
     * Layout is u8 command, u16-prefixed account, u16 password length, then one byte per
     * character. Command 0xF3 with account "ab" and password "xy" gives F3 02 00 61 62 02 00 78
     * 79.
     */
    static byte[] credentials(int command, String account, char[] password) throws IOException {
        if (account == null || !account.matches("[A-Za-z0-9]{1,20}") || password.length < 1 || password.length > 28)
            throw new IOException("Oyun hesabı 1–20 harf/rakam, parola 1–28 karakter olmalı.");
        Writer packet = new Writer().u8(command).string(account).u16(password.length);
        try {
            for (char character : password) {
                // A non-printable or non-ASCII character aborts midway. The finally block still
                // wipes the partly written buffer.
                if (character < 0x20 || character > 0x7E)
                    throw new IOException("Bu 1298 giriş denemesi ASCII parola destekliyor.");
                packet.u8(character);
            }
            return packet.toByteArray();
        } finally { packet.wipe(); }
    }

    /**
     * Drops trailing spaces and packs each group of up to four chars, low byte first, into a
     * 32-bit value. It then adds 1000, moves bit n to bit order[n], and writes 7 base-36 digits,
     * least significant first. Seven digits always suffice because 36^7 ≈ 7.8e10 exceeds 2^32.
     */
    static char[] legacyPassword(char[] password) {
        final String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        final int[] order = {26, 31, 17, 10, 30, 16, 24, 2, 29, 8, 20, 15, 28, 11, 13, 4,
                19, 23, 0, 12, 14, 27, 6, 18, 21, 3, 9, 7, 22, 1, 25, 5};
        int length = password.length;
        while (length > 0 && password[length - 1] == ' ') length--;
        // Seven output chars per started group of four. A 9-char password gives 3 groups and 21
        // chars; an all-space password gives an empty array.
        char[] result = new char[((length + 3) / 4) * 7];
        for (int offset = 0; offset < length; offset += 4) {
            long value = 0;
            for (int i = 0; i < 4 && offset + i < length; i++)
                value |= ((long) password[offset + i] & 0xFF) << (i * 8);
            long encoded = value + 1000, mapped = 0;
            // Only bits 0–31 of the sum are mapped, so a carry into bit 32 is dropped.
            for (int bit = 0; bit < 32; bit++) if (((encoded >> bit) & 1) != 0) mapped |= 1L << order[bit];
            for (int i = 0; i < 7; i++) { result[(offset / 4) * 7 + i] = alphabet.charAt((int) (mapped % 36)); mapped /= 36; }
        }
        return result;
    }

    static byte[] listRequest(Profile profile) {
        // The LILITH request carries request number 1 as a u16, which parseServers checks in the
        // reply.
        return profile == Profile.LILITH ? new byte[]{(byte) 0xF5, 0x01, 0x00} : new byte[]{(byte) 0xF5};
    }

    public static List<Server> servers(String host, int port, Operation operation, Profile profile)
            throws IOException {
        // One-shot connection: the channel closes as soon as the list is parsed.
        try (Channel channel = new Channel(host, port, operation, profile, false)) {
            channel.send(listRequest(profile));
            return parseServers(channel.reply(0xF5), profile);
        }
    }

    public static void checkGame(String host, int port, Operation operation, Profile profile)
            throws IOException {
        // Runs only the version handshake on a game channel, which throws on any mismatch. No
        // credentials are sent.
        try (Channel channel = new Channel(host, port, operation, profile, true)) {
            channel.version();
        }
    }

    /** Verifies that the launcher reports release 2609. */
    public static int checkRelease(String host, int port, Operation operation) throws IOException {
        // Uses the login channel without LILITH scrambling. The reply to opcode 1 must hold
        // exactly one u16.
        try (Channel channel = new Channel(host, port, operation, Profile.OPENKO_1298, false)) {
            channel.send(new byte[]{1});
            Reader reply = channel.reply(1);
            int release = reply.u16();
            reply.end();
            if (release != CLIENT_RELEASE)
                throw new IOException("Launcher sürümü " + release + "; bu istemci " + CLIENT_RELEASE
                        + " için ayarlı. Hesap bilgisi gönderilmedi.");
            return release;
        }
    }

    public static Characters characters(String loginHost, int loginPort, String gameHost, int gamePort,
            String account, char[] password, Operation operation, Progress progress, Profile profile)
            throws IOException {
        // Runs the full login, then closes the session on leaving the try block, returning only
        // its character list.
        try (WorldSession session = authenticate(loginHost, loginPort, gameHost, gamePort, account, password,
                operation, progress, profile)) {
            return session.characters;
        }
    }

    /** Authenticates once and returns the server list from the same login channel. */
    public static AccountGrant loginAccount(String host, int port, String account, char[] password,
            Operation operation, Progress progress, Profile profile) throws IOException {
        return loginAccount(host, port, account, password, operation, progress, profile, false);
    }

    /**
     * The credential packet is built first, so invalid input fails before any connection. The
     * server list is fetched on the same channel before authenticating. Under LILITH, status 3
     * triggers one retry with legacyPassword, and status 5 is accepted when takeoverExisting is
     * set. The caller's password array is zeroed on every path.
     */
    public static AccountGrant loginAccount(String host, int port, String account, char[] password,
            Operation operation, Progress progress, Profile profile, boolean takeoverExisting) throws IOException {
        byte[] packet = null;
        char[] grantPassword = null;
        try {
            packet = credentials(profile == Profile.LILITH ? 0xE1 : 0xF3, account, password);
            // The grant's copy is made only after validation has passed.
            grantPassword = password.clone();
            try (Channel channel = new Channel(host, port, operation, profile, false)) {
                channel.send(listRequest(profile));
                List<Server> servers = parseServers(channel.reply(0xF5), profile);
                if (profile == Profile.LILITH) {
                    channel.send(new byte[]{(byte) 0xF2});
                    Reader key = channel.reply(0xF2);
                    // The 0xF2 reply must be exactly one u64 equal to 0. Anything else aborts
                    // before credentials are sent.
                    if (key.u64() != 0) throw new IOException("Login sunucusu farklı şifreleme anahtarı istiyor.");
                    key.end();
                }
                progress.update("Hesabın doğrulanıyor…");
                channel.send(packet);
                Reader status = channel.reply(0xF3);
                // LILITH status replies start with a u16 that is skipped.
                if (profile == Profile.LILITH) status.u16();
                int auth = status.u8();
                if (auth == 3 && profile == Profile.LILITH) {
                    char[] retry = legacyPassword(password);
                    try {
                        // Retries only when the converted form fits the 28-char credential limit
                        // and differs from the input. A 16-char password gives 4 groups and 28
                        // chars, but a 17-char one gives 35 and is not retried.
                        if (retry.length > 0 && retry.length <= 28 && !java.util.Arrays.equals(retry, password)) {
                            java.util.Arrays.fill(packet, (byte) 0);
                            packet = credentials(0xE1, account, retry);
                            channel.send(packet);
                            Reader retryStatus = channel.reply(0xF3);
                            retryStatus.u16();
                            auth = retryStatus.u8();
                            java.util.Arrays.fill(grantPassword, '\0');
                            // After a retry the grant stores the converted form, so later
                            // game-login packets use it.
                            grantPassword = retry.clone();
                        }
                    } finally {
                        java.util.Arrays.fill(retry, '\0');
                    }
                }
                if (auth != 1 && !(auth == 5 && takeoverExisting && profile == Profile.LILITH))
                    throw new IOException(authError(auth));
                AccountGrant grant = new AccountGrant(account, grantPassword, servers);
                // The grant keeps this copy until it is closed.
                grantPassword = null;
                return grant;
            }
        } finally {
            // Wipes the caller's array even on success. The grant keeps its own copy.
            java.util.Arrays.fill(password, '\0');
            if (grantPassword != null) java.util.Arrays.fill(grantPassword, '\0');
            if (packet != null) java.util.Arrays.fill(packet, (byte) 0);
        }
    }

    private static WorldSession finishGameLogin(Channel channel, AccountGrant grant, Profile profile)
            throws IOException {
        return finishGameLogin(channel, grant, profile, null);
    }

    /**
     * Loops until login resolves. With a confirmation, the packet gets a trailer of u16 0x4D4B, u8
     * 1, u8 1 on the first try or 2 once the server has supplied confirmId, then u32 confirmId. A
     * 0xFE reply with sub-byte 1 carries a new confirmId and the active character name, which the
     * user must approve. At most three such rounds are followed; a fourth 0xFE falls through to
     * the error.
     */
    private static WorldSession finishGameLogin(Channel channel, AccountGrant grant, Profile profile,
            LoginConfirmation confirmation) throws IOException {
        long confirmId = 0; int attempts = 0;
        while (true) {
            byte[] packet = grant.gamePacket();
            byte[] toSend = packet;
            if (confirmation != null) {
                Writer confirmed = new Writer();
                try { toSend = confirmed.bytes(packet).u16(0x4D4B).u8(1).u8(confirmId == 0 ? 1 : 2)
                        .u32(confirmId).toByteArray(); } finally { confirmed.wipe(); }
            }
            try { channel.send(toSend); } finally {
                // The grant's packet and any extended copy are zeroed whether or not send
                // succeeds.
                java.util.Arrays.fill(packet, (byte) 0);
                if (toSend != packet) java.util.Arrays.fill(toSend, (byte) 0);
            }
            Reader status = channel.reply(0x01);
            int auth = status.u8();
            // The sub-byte is read only when auth is 0xFE and a confirmation exists, thanks to
            // short-circuit evaluation.
            if (auth == 0xFE && confirmation != null && status.u8() == 1 && ++attempts <= 3) {
                confirmId = status.u32(); String current = status.string(21); status.end();
                if (confirmId == 0) throw new IOException("Geçersiz oturum onayı.");
                if (!confirmation.confirm(WireNames.display(current)))
                    throw new IOException("Giriş iptal edildi. Diğer cihazın bağlantısı açık kaldı.");
                // Rechecks cancellation, since confirm may block on the user for a while.
                channel.operation.check();
                continue;
            }
            if (auth == 0xFE) throw new IOException("Oturum onayı değişti. Yeniden giriş yap.");
            // Under LILITH, statuses 0–2 attach a reconnect context built from the grant before
            // the character list is requested.
            if (profile == Profile.LILITH && (auth == 0 || auth == 1 || auth == 2))
                channel.attachReconnect(grant.reconnect(channel));
            // Only OPENKO_1298 requires the status reply to end here. LILITH leaves any further
            // bytes unread.
            if (profile == Profile.OPENKO_1298) status.end();
            // Status 0 returns a session with no characters and never requests the list.
            if (auth == 0) return new WorldSession(channel, grant.account, new Characters(0, new ArrayList<>()));
            if (auth != 1 && auth != 2)
                throw new IOException("Oyun sunucusu hesap girişini reddetti.");
            // LILITH sends sub-command 0x01, which parseCharacters expects back.
            channel.send(profile == Profile.LILITH ? new byte[]{0x0C, 0x01} : new byte[]{0x0C});
            return new WorldSession(channel, grant.account,
                    new Characters(auth, parseCharacters(channel.reply(0x0C), profile)));
        }
    }

    /** Connects to an already selected game server using a previously authenticated login grant. */
    public static WorldSession connectGame(String host, int port, AccountGrant grant, Operation operation,
            Progress progress, Profile profile) throws IOException {
        return connectGame(host, port, grant, operation, progress, profile, null);
    }

    /**
     * When a confirmation is supplied, the version handshake also asks for reconnect support. On
     * success the channel belongs to the returned session. The grant stays open, so the caller can
     * use it for another server.
     */
    public static WorldSession connectGame(String host, int port, AccountGrant grant, Operation operation,
            Progress progress, Profile profile, LoginConfirmation confirmation) throws IOException {
        Channel channel = null;
        try {
            channel = new Channel(host, port, operation, profile, true);
            channel.version(confirmation != null);
            progress.update("Karakterlerin hazırlanıyor…");
            return finishGameLogin(channel, grant, profile, confirmation);
        } catch (Throwable error) {
            if (channel != null) try {
                if (channel.reconnect != null) channel.reconnect.close();
                channel.close();
            } catch (IOException ignored) {}
            throw error;
        }
    }

    /**
     * The game channel is opened and version-checked before credentials reach the login server, so
     * an unsupported server aborts without sending the password. The grant is closed by
     * try-with-resources as soon as game login completes.
     */
    public static WorldSession authenticate(
            String loginHost, int loginPort, String gameHost, int gamePort,
            String account, char[] password, Operation operation, Progress progress, Profile profile) throws IOException {
        Channel channel = null;
        // Set only after finishGameLogin returns, so any failure before that closes the channel
        // and its reconnect context.
        boolean ownershipTransferred = false;
        try {
            channel = new Channel(gameHost, gamePort, operation, profile, true);
            channel.version();
            try (AccountGrant grant = loginAccount(loginHost, loginPort, account, password, operation, progress, profile)) {
                WorldSession session = finishGameLogin(channel, grant, profile);
                ownershipTransferred = true;
                return session;
            }
        } finally {
            // The channel now belongs to the returned session; only close it on the failure path.
            java.util.Arrays.fill(password, '\0');
            if (!ownershipTransferred && channel != null) try {
                if (channel.reconnect != null) channel.reconnect.close();
                channel.close();
            } catch (IOException ignored) {}
        }
    }

    /**
     * Turns login status codes into user messages. Unknown codes include the raw number in the
     * message.
     */
    static String authError(int code) {
        return switch (code) {
            case 2 -> "Oyun hesabı bulunamadı.";
            case 3 -> "Oyun parolası geçersiz.";
            case 4 -> "Hesap engellenmiş.";
            case 5 -> "Hesap zaten oyunda. PC oturumunu kapatıp yeniden dene.";
            case 15 -> "Hesap sözleşme onayı istiyor; PC istemcisinde tamamla.";
            default -> "Login sunucusu girişi reddetti (kod " + code + ").";
        };
    }

    /**
     * Little-endian builder: u16(0x55AA) emits AA 55. The string methods encode ISO-8859-1, where
     * unmappable characters become '?', with a u16 or u8 length prefix.
     */
    public static final class Writer extends ByteArrayOutputStream {
        Writer u8(int value) { write(value & 0xFF); return this; }
        Writer u16(int value) { return u8(value).u8(value >>> 8); }
        Writer u32(long value) { return u16((int) value).u16((int) (value >>> 16)); }
        Writer u64(long value) { return u32(value).u32(value >>> 32); }
        Writer string(String value) {
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            return u16(bytes.length).bytes(bytes);
        }
        Writer string1(String value) {
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            return u8(bytes.length).bytes(bytes);
        }
        Writer bytes(byte[] value) { write(value, 0, value.length); return this; }
        /**
         * buf is the whole internal array, so zeroing it also clears capacity beyond count. Arrays
         * already returned by toByteArray are copies and are not affected.
         */
        void wipe() { java.util.Arrays.fill(buf, (byte) 0); reset(); }
    }

    /**
     * Cursor over a byte array, where each read advances offset. Reading past the end throws
     * IOException instead of an index error.
     */
    public static final class Reader {
        final byte[] data; int offset;
        public Reader(byte[] data) { this.data = data; }
        int remaining() { return data.length - offset; }
        int u8() throws IOException {
            if (offset >= data.length) throw new IOException("Eksik protokol paketi.");
            return data[offset++] & 0xFF;
        }
        /**
         * Java evaluates operands left to right, so the first u8 call reads the low byte.
         */
        int u16() throws IOException { return u8() | (u8() << 8); }
        void skip(int count) throws IOException {
            if (count < 0 || count > remaining()) throw new IOException("Eksik protokol paketi.");
            offset += count;
        }
        String string1(int maximum) throws IOException {
            // The length is checked against both the caller's maximum and the remaining bytes
            // before any string is built.
            int length = u8(); if (length > maximum || length > remaining()) throw new IOException("Geçersiz kısa metin uzunluğu.");
            String value = new String(data, offset, length, StandardCharsets.ISO_8859_1); offset += length; return value;
        }
        long u32() throws IOException { return u16() | ((long) u16() << 16); }
        long u64() throws IOException { return u32() | ((long) u32() << 32); }
        /**
         * The same checks apply with a u16 prefix, so a forged length cannot read past the packet
         * or exceed the field limit.
         */
        String string(int maximum) throws IOException {
            int length = u16();
            if (length > maximum || length > remaining())
                throw new IOException("Geçersiz metin uzunluğu; protokol uyumsuz olabilir.");
            String value = new String(data, offset, length, StandardCharsets.ISO_8859_1);
            offset += length;
            return value;
        }
        /**
         * The error reports the packet's first byte, usually the opcode, and how many bytes were
         * left over.
         */
        void end() throws IOException {
            if (remaining() != 0) throw new IOException(String.format(Locale.ROOT,
                    "0x%02X paketinde %d ek byte var; bu alanlar henüz çözümlenmedi.",
                    data.length == 0 ? 0 : data[0] & 0xFF, remaining()));
        }
    }

    private KoConnection() {}

    /**
     * One TCP connection. version() sets encrypted and key for OPENKO_1298, and sequence grows by
     * one per encrypted send, starting at 1. The timestamps are volatile so health can read them
     * from other threads.
     */
    static final class Channel implements AutoCloseable {
        final Operation operation;
        final String host;
        final int port;
        ReconnectContext reconnect;
        final Socket socket = new Socket();
        /**
         * Holds a token until attachReconnect hands it over. rememberToken wipes the previous
         * value before replacing it.
         */
        private byte[] pendingToken = new byte[0];
        InputStream input; OutputStream output; boolean encrypted; long key; int sequence;
        volatile long lastSentMs, lastReceivedMs, lastAttemptMs;
        volatile int lastSentOpcode = -1, lastAttemptOpcode = -1;
        final Profile profile; final boolean gameChannel; boolean firstGameReply;

        Channel(String host, int port, Operation operation, Profile profile, boolean gameChannel)
                throws IOException {
            this.host = host;
            this.port = port;
            // Under LILITH on a game channel, only the first received frame is RC4-unscrambled.
            this.profile = profile; this.gameChannel = gameChannel; firstGameReply = gameChannel && profile == Profile.LILITH;
            // The endpoint is validated before registering. register closes the socket and throws
            // if the operation was already cancelled.
            validateEndpoint(host, port); this.operation = operation; operation.register(socket);
            try {
                // Connect times out after 6 s and reads after 8 s, though reply and next override
                // the read timeout per read.
                socket.connect(new InetSocketAddress(host, port), 6000); socket.setSoTimeout(8000);
                socket.setTcpNoDelay(true);
                input = new BufferedInputStream(socket.getInputStream(), 65536); output = socket.getOutputStream();
            } catch (IOException error) { socket.close(); throw error; }
        }

        void rememberToken(byte[] payload) {
            java.util.Arrays.fill(pendingToken, (byte) 0);
            pendingToken = payload.clone();
        }

        /**
         * A pending token goes to the context once and is then wiped, so it cannot be attached
         * twice.
         */
        void attachReconnect(ReconnectContext context) {
            reconnect = context;
            if (pendingToken.length > 0) {
                context.token(pendingToken);
                java.util.Arrays.fill(pendingToken, (byte) 0);
                pendingToken = new byte[0];
            }
        }

        /**
         * Ages in milliseconds from nanoTime. A timestamp of 0 means the event never happened and
         * is shown as -1.
         */
        String health() {
            long now = System.nanoTime() / 1_000_000L;
            return "rxAgeMs=" + (lastReceivedMs == 0 ? -1 : now - lastReceivedMs)
                    + " txAgeMs=" + (lastSentMs == 0 ? -1 : now - lastSentMs)
                    + " attemptAgeMs=" + (lastAttemptMs == 0 ? -1 : now - lastAttemptMs)
                    + " sentOp=" + lastSentOpcode + " attemptOp=" + lastAttemptOpcode;
        }

        synchronized void send(byte[] packet) throws IOException { send(packet, null); }

        /**
         * Order matters: encrypt, then scramble under LILITH, then frame, run afterPrepare, and
         * write. lastAttempt is recorded before writing and lastSent after flush, so a difference
         * between them shows a write in progress or failed. synchronized keeps sequence numbers
         * and stream writes from interleaving.
         */
        synchronized void send(byte[] packet, Runnable afterPrepare) throws IOException {
            operation.check();
            // The clone means the finally wipe never zeroes the caller's array. sequence is
            // incremented first, so the first encrypted packet carries 1.
            byte[] body = encrypted ? clientEncrypted(packet, key, ++sequence) : packet.clone();
            if (profile == Profile.LILITH) { byte[] scrambled = rc4(body); java.util.Arrays.fill(body, (byte) 0); body = scrambled; }
            byte[] wire = null;
            try {
                wire = frame(body);
                if (afterPrepare != null) afterPrepare.run();
                lastAttemptOpcode = packet.length == 0 ? -1 : packet[0] & 0xFF;
                lastAttemptMs = System.nanoTime() / 1_000_000L;
                output.write(wire); output.flush();
                lastSentOpcode = lastAttemptOpcode;
                lastSentMs = System.nanoTime() / 1_000_000L;
            } finally {
                java.util.Arrays.fill(body, (byte) 0);
                if (wire != null) java.util.Arrays.fill(wire, (byte) 0);
            }
        }

        /**
         * Reads one frame by a nanoTime deadline. With allowIdle, it returns null when nothing
         * arrives within up to 1 s, or when the deadline has passed with nothing buffered;
         * otherwise timeouts throw. Once the first byte arrives, the rest of the frame must arrive
         * before the deadline.
         */
        byte[] next(long deadline, boolean allowIdle) throws IOException {
            operation.check();
            long remaining = (deadline - System.nanoTime()) / 1_000_000L;
            if (remaining <= 0) {
                if (!allowIdle) throw new SocketTimeoutException("Dünya giriş süresi doldu.");
                // Past the deadline in idle mode, buffered data is still read, using the 1 ms
                // minimum timeout.
                if (input.available() == 0) return null;
            }
            // With 300 ms left in idle mode the timeout is 300; with 20 s left it is 1000.
            // Math.max keeps it at 1 or more, since 0 would mean no timeout.
            socket.setSoTimeout((int) Math.max(1, Math.min(remaining, allowIdle ? 1000 : 8000)));
            int first;
            try {
                first = input.read();
            } catch (SocketTimeoutException error) {
                if (!allowIdle) throw error;
                return null;
            }
            if (first < 0) throw new EOFException("Sunucu bağlantıyı kapattı.");
            // In idle mode, reads of already-buffered bytes are capped at the available count so
            // they do not block. Otherwise each read resets the socket timeout to the remaining
            // time and fails once the deadline has passed.
            InputStream bounded = new InputStream() {
                int readable() throws IOException {
                    operation.check();
                    int available = allowIdle ? input.available() : 0;
                    if (available > 0) return available;
                    long due = (deadline - System.nanoTime()) / 1_000_000L;
                    if (due <= 0) throw new SocketTimeoutException("Eksik dünya paketi; süre doldu.");
                    socket.setSoTimeout((int) Math.min(due, 8000));
                    return 0;
                }
                @Override public int read() throws IOException {
                    readable();
                    return input.read();
                }
                @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                    if (length == 0) return 0;
                    int available = readable();
                    return input.read(buffer, offset, available > 0 ? Math.min(available, length) : length);
                }
            };
            // The byte already consumed is put back in front, so readFrame sees the complete
            // header.
            byte[] frame = readFrame(new SequenceInputStream(
                    new ByteArrayInputStream(new byte[]{(byte) first}), bounded),
                    profile == Profile.LILITH ? 65535 : MAX_FRAME);
            if (firstGameReply) { frame = rc4(frame); firstGameReply = false; }
            byte[] decrypted = encrypted ? serverDecrypted(frame, key) : frame;
            lastReceivedMs = System.nanoTime() / 1_000_000L;
            return decrypted;
        }

        /**
         * One 15 s deadline covers the whole loop, and each single read waits at most 8 s. Every
         * packet, skipped or not, is first passed to ReconnectContext.control.
         */
        Reader reply(int expectedCommand) throws IOException {
            operation.check();
            long deadline = System.nanoTime() + 15_000_000_000L;
            InputStream bounded = new InputStream() {
                @Override public int read() throws IOException {
                    long remaining = (deadline - System.nanoTime()) / 1_000_000L;
                    if (remaining <= 0) throw new SocketTimeoutException("Paket süresi doldu.");
                    socket.setSoTimeout((int) Math.min(remaining, 8000));
                    return input.read();
                }
                @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                    if (length == 0) return 0;
                    long remaining = (deadline - System.nanoTime()) / 1_000_000L;
                    if (remaining <= 0) throw new SocketTimeoutException("Paket süresi doldu.");
                    socket.setSoTimeout((int) Math.min(remaining, 8000));
                    return input.read(buffer, offset, length);
                }
            };
            // Lilith game channels may send side notifications before the requested reply;
            // up to 16 of them are skipped.
            for (int unrelated = 0; unrelated <= 16; unrelated++) {
                byte[] packet = readFrame(bounded);
                if (firstGameReply) { packet = rc4(packet); firstGameReply = false; }
                packet = encrypted ? serverDecrypted(packet, key) : packet;
                ReconnectContext.control(packet, reconnect, this);
                Reader reader = new Reader(packet);
                int actual = reader.u8();
                if (actual == expectedCommand) return reader;
                // Skipping applies only on LILITH game channels while waiting for opcodes 1–5 or
                // 0x0C. The skippable packets are 0xC0, 0xC4, 0x81, and 0xE9 with at least 2
                // bytes.
                boolean ignorable = profile == Profile.LILITH && gameChannel
                        && ((expectedCommand >= 1 && expectedCommand <= 5) || expectedCommand == 0x0C)
                        && ((actual == 0xE9 && packet.length >= 2)
                        || actual == 0xC0 || actual == 0xC4 || actual == 0x81);
                if (!ignorable || unrelated == 16) throw new IOException(String.format(Locale.ROOT,
                        "Sunucu mesajı uyumsuz: beklenen 0x%02X, gelen 0x%02X (%d byte).",
                        expectedCommand, actual, packet.length));
            }
            throw new IOException("Beklenen yanıt yerine çok fazla yan bildirim geldi.");
        }

        void version() throws IOException { version(false); }

        /**
         * Sends 0x2B, plus 4B 4D to request reconnect support. Under LILITH, the 22 bytes after
         * the opcode must be a 0 byte, the u16 game version, then zeros, and with reconnect
         * support a final u16 of 1. Under OPENKO_1298, the version may be followed by an 8-byte
         * key that turns on encryption for later traffic.
         */
        void version(boolean expectReconnectSupport) throws IOException {
            send(expectReconnectSupport ? new byte[]{0x2B, 0x4B, 0x4D} : new byte[]{0x2B});
            Reader response = reply(0x2B);
            if (profile == Profile.LILITH) {
                if (response.remaining() != 22 || response.u8() != 0 || response.u16() != LILITH_GAME_VERSION)
                    throw new IOException("Lilith sürüm cevabı desteklenen sunucuyla eşleşmedi. Hesap bilgisi gönderilmedi.");
                while (response.remaining() > (expectReconnectSupport ? 2 : 0))
                    if (response.u8() != 0)
                        throw new IOException("Lilith el sıkışma alanları değişmiş. Hesap bilgisi gönderilmedi.");
                if (expectReconnectSupport && response.u16() != 1)
                    throw new IOException("Sunucunun onaylı oturum devralma güncellemesi henüz etkin değil. Eski oturum kapatılmadı.");
                return;
            }
            int version = response.u16();
            if (version != VERSION) throw new IOException("Sunucu sürümü " + version + "; bu build OpenKO "
                    + VERSION + " içindir. Hesap bilgisi gönderilmedi.");
            if (response.remaining() == 8) {
                // encrypted is set only after the reply is read, so the version exchange itself is
                // never encrypted.
                key = response.u64(); encrypted = true;
            } else if (response.remaining() != 0)
                throw new IOException("Sürüm/anahtar paketi uyumsuz. Hesap bilgisi gönderilmedi.");
            response.end();
        }

        /**
         * Does not close the reconnect context. Callers close channel.reconnect separately, as
         * connectGame and authenticate do.
         */
        @Override public void close() throws IOException {
            java.util.Arrays.fill(pendingToken, (byte) 0);
            socket.close();
        }
    }
}
