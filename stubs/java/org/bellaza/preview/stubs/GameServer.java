/*
 * Stand-in for the game's servers, which are not rebuilt: the launcher port (release check), the
 * login port (server list, key exchange, account login) and the game port (game login with the
 * takeover prompt, characters, nation, create, delete, select, world entry, then the world that
 * GameWorld answers), all on 127.0.0.1, written from what KoConnection and WorldSession send and
 * parse. Frames are 0xAA55, u16 length, payload, 0x55AA, little-endian; the login and game ports
 * speak the LILITH profile: every client frame is scrambled with the zero-key RC4 and so is the
 * first reply on a game connection. Accounts, characters and the world live in memory only; an
 * account is made on its first login with the password it gives. Requests it does not know are
 * ignored. Ports come from the constructor or the system properties bellaza.launcherPort,
 * bellaza.loginPort and bellaza.gamePort (0 = ephemeral); the defaults are the client's own.
 */
package org.bellaza.preview.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GameServer implements AutoCloseable {
  public static final String HOST = "127.0.0.1";
  public static final int RELEASE = 2609, GAME_VERSION = 2585;
  static final int LAUNCHER = 0, LOGIN = 1, GAME = 2;

  private final int[] wanted;
  private final ServerSocket[] listeners = new ServerSocket[3];
  final List<Conn> conns = new CopyOnWriteArrayList<>();
  final Map<String, Account> accounts = new LinkedHashMap<>();
  final GameWorld world = new GameWorld(this);
  /** Milliseconds from a monster's death to its standing again (its corpse leaves halfway); a test may shorten it. */
  public volatile long respawnMs = GameWorld.RESPAWN_MS;
  /** Seconds an event zone's match runs from its first arrival; a test may shorten it to reach the end. */
  public volatile int matchSeconds = EventZones.MATCH_SECONDS;
  /** Seconds from a match's end (0x5F 0A) until everyone still in its zone goes home to Moradon; a test may shorten it. */
  public volatile int resultSeconds = EventZones.RESULT_SECONDS;
  private volatile boolean closed;

  /** Ports from bellaza.launcherPort, bellaza.loginPort and bellaza.gamePort, or the client's. */
  public GameServer() {
    this(Integer.getInteger("bellaza.launcherPort", 15110),
        Integer.getInteger("bellaza.loginPort", 15100),
        Integer.getInteger("bellaza.gamePort", 15001));
  }

  /** Port 0 picks a free port; read the real ones back after start(). */
  public GameServer(int launcherPort, int loginPort, int gamePort) {
    wanted = new int[] {launcherPort, loginPort, gamePort};
  }

  public synchronized GameServer start() throws IOException {
    InetAddress host = InetAddress.getByName(HOST);
    try {
      for (int kind = 0; kind < 3; kind++) {
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new java.net.InetSocketAddress(host, wanted[kind]), 50);
        listeners[kind] = listener;
        int k = kind;
        Thread thread = new Thread(() -> accept(listener, k), "game-server-accept-" + kind);
        thread.setDaemon(true);
        thread.start();
      }
    } catch (IOException e) {
      close();
      throw e;
    }
    return this;
  }

  public int launcherPort() { return listeners[LAUNCHER].getLocalPort(); }
  public int loginPort() { return listeners[LOGIN].getLocalPort(); }
  public int gamePort() { return listeners[GAME].getLocalPort(); }

  @Override public void close() {
    closed = true;
    world.close();
    for (ServerSocket listener : listeners) {
      if (listener != null) try { listener.close(); } catch (IOException ignored) { }
    }
    for (Conn conn : conns) conn.close();
  }

  /** Starts the servers and keeps running until the process ends. */
  public static void main(String[] args) throws Exception {
    GameServer server = new GameServer().start();
    System.out.println("game server on " + HOST + ": launcher " + server.launcherPort()
        + ", login " + server.loginPort() + ", game " + server.gamePort());
    Thread.currentThread().join();
  }

  // ---- what the server keeps, for tests ----

  /** The account's nation (0 before the choice), or -1 when there is no such account. */
  public synchronized int nation(String account) {
    Account a = accounts.get(account);
    return a == null ? -1 : a.nation;
  }

  /** Names in the account's four character slots ("" for an empty slot); empty if none. */
  public synchronized List<String> characters(String account) {
    List<String> names = new ArrayList<>();
    Account a = accounts.get(account);
    if (a != null) for (Hero hero : a.slots) names.add(hero == null ? "" : hero.name);
    return names;
  }

  /** True while the account has a game connection past the game login. */
  public synchronized boolean online(String account) {
    Account a = accounts.get(account);
    return a != null && a.game != null;
  }

  /**
   * The named character, or null. Its fields are the live record: read them for checks; set them
   * (level, gold, points, genieHours...) only while the character is out of the world.
   */
  public synchronized Hero hero(String name) {
    for (Account a : accounts.values()) for (Hero h : a.slots) if (h != null && h.name.equals(name)) return h;
    return null;
  }

  /** The named character's tag text, or null. */
  public synchronized String tag(String name) { return world.tags.get(name); }

  /**
   * Sends a packet to the character in the world, for what the stand-in has no rule to send
   * (letters, daily quests, collection races).
   */
  /** How many of item an account's storage holds (kind 0 inn, 1 VIP; 2 the clan's, owner = clan id). */
  public synchronized int stored(String owner, int kind, long item) {
    int total = 0;
    for (Item i : world.storage(kind, owner)) if (i.id == item) total += Math.max(1, i.count);
    return total;
  }

  public synchronized void push(String name, byte[] payload) {
    for (Conn c : conns) if (c.inWorld && c.hero != null && c.hero.name.equals(name)) c.send(payload);
  }

  // ---- connections ----

  private void accept(ServerSocket listener, int kind) {
    while (!closed) {
      Socket socket;
      try { socket = listener.accept(); } catch (IOException e) { return; }
      Conn conn = new Conn(socket, kind);
      conns.add(conn);
      Thread thread = new Thread(conn, "game-server-" + kind + "-" + socket.getPort());
      thread.setDaemon(true);
      thread.start();
    }
  }

  final class Conn implements Runnable {
    final Socket socket; final int kind;
    private volatile OutputStream out; private boolean scrambleNext;
    Account account; Hero hero; int sid; boolean inWorld; long confirm;
    final GameWorld.Presence at = new GameWorld.Presence();

    Conn(Socket socket, int kind) { this.socket = socket; this.kind = kind; scrambleNext = kind == GAME; }

    @Override public void run() {
      try {
        socket.setTcpNoDelay(true);
        out = socket.getOutputStream();
        InputStream in = new BufferedInputStream(socket.getInputStream());
        while (!closed) {
          byte[] payload = readFrame(in);
          if (kind != LAUNCHER) payload = rc4(payload);
          try {
            synchronized (GameServer.this) { handle(this, payload); }
          } catch (RuntimeException malformed) {
            // A request that does not parse is ignored like an unknown one.
          }
        }
      } catch (IOException ended) {
        // The client closed the connection or sent a broken frame.
      } finally {
        close();
      }
    }

    /** Sends one reply; the first reply on a game connection is RC4-scrambled. */
    synchronized void send(byte[] payload) {
      if (out == null || socket.isClosed()) return;
      byte[] body = scrambleNext ? rc4(payload) : payload;
      scrambleNext = false;
      try {
        out.write(new Out().u16(0x55AA).u16(body.length).bytes(body).u16(0xAA55).done());
        out.flush();
      } catch (IOException e) {
        try { socket.close(); } catch (IOException ignored) { }
      }
    }

    void close() {
      try { socket.close(); } catch (IOException ignored) { }
      if (conns.remove(this)) {
        synchronized (GameServer.this) {
          world.leave(this);
          if (account != null && account.game == this) account.game = null;
        }
      }
    }
  }

  static byte[] readFrame(InputStream input) throws IOException {
    DataInputStream in = new DataInputStream(input);
    if (in.readUnsignedByte() != 0xAA || in.readUnsignedByte() != 0x55) throw new IOException("frame head");
    int size = in.readUnsignedByte() | in.readUnsignedByte() << 8;
    if (size < 1) throw new IOException("frame size");
    byte[] payload = new byte[size];
    in.readFully(payload);
    if (in.readUnsignedByte() != 0x55 || in.readUnsignedByte() != 0xAA) throw new IOException("frame tail");
    return payload;
  }

  /** The LILITH profile's RC4 with an all-zero eight-byte key, restarted for every frame. */
  static byte[] rc4(byte[] data) {
    int[] s = new int[256];
    for (int i = 0; i < 256; i++) s[i] = i;
    for (int i = 0, j = 0; i < 256; i++) {
      int tmp = s[i];
      j = (j + tmp) & 0xFF;
      s[i] = s[j]; s[j] = tmp;
    }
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

  // ---- requests before the world ----

  private void handle(Conn c, byte[] p) {
    In r = new In(p);
    int op = r.u8();
    if (c.kind == LAUNCHER) {
      if (op == 0x01) c.send(new Out().u8(0x01).u16(RELEASE).done());
    } else if (c.kind == LOGIN) {
      if (op == 0xF5) c.send(serverList(p.length > 1));
      else if (op == 0xF2) c.send(new Out().u8(0xF2).u64(0).done());
      else if (op == 0xE1 || op == 0xF3) accountLogin(c, r, op == 0xE1);
    } else if (c.inWorld) {
      world.handle(c, op, r);
    } else if (op == 0x2B) {
      // The reply is the opcode, u8 0, u16 revision and zeros up to 22 bytes after the opcode;
      // the takeover-capable request (2B 4B 4D) gets u16 1 as the last field.
      Out o = new Out().u8(0x2B).u8(0).u16(GAME_VERSION);
      boolean takeover = p.length == 3 && p[1] == 0x4B && p[2] == 0x4D;
      o.zeros(takeover ? 17 : 19);
      if (takeover) o.u16(1);
      c.send(o.done());
    } else if (op == 0x01) {
      gameLogin(c, r);
    } else if (op == 0xE9 && r.u8() == 0xED && r.u8() == 2) {
      resume(c, r);
    } else if (c.account == null) {
      return;
    } else if (op == 0x0C) {
      c.send(characterList(c.account));
    } else if (op == 0x05) {
      int nation = r.u8();
      boolean ok = c.account.nation == 0 && (nation == 1 || nation == 2);
      if (ok) c.account.nation = nation;
      c.send(new Out().u8(0x05).u8(ok ? nation : 0).done());
    } else if (op == 0x02) {
      c.send(new Out().u8(0x02).u8(world.create(c.account, r)).done());
    } else if (op == 0x03) {
      deleteCharacter(c, r);
    } else if (op == 0x04) {
      r.str();
      String name = r.str();
      Hero hero = null;
      for (Hero h : c.account.slots) if (h != null && h.name.equals(name)) hero = h;
      c.hero = hero;
      if (hero == null) { c.send(new Out().u8(0x04).u8(0).done()); return; }
      c.send(new Out().u8(0x04).u8(1).u16(hero.zone).u16(Math.round(hero.x * 10))
          .u16(Math.round(hero.z * 10)).u16(Math.round(hero.y * 10)).u8(c.account.nation).u16(0).done());
    } else if (op == 0x0D && c.hero != null) {
      int phase = r.u8();
      if (!r.str1().equals(c.hero.name)) return;
      if (phase == 1) {
        if (c.sid == 0) c.sid = world.nextSid();
        c.send(world.myInfo(c));
        c.send(new byte[] {0x0D});
      } else if (phase == 2 && c.sid != 0) {
        world.enter(c);
      }
    }
  }

  private byte[] serverList(boolean lilith) {
    int users = 0;
    for (Conn conn : conns) if (conn.inWorld) users++;
    Out o = new Out().u8(0xF5);
    if (lilith) o.u16(1);
    o.u8(1).str(HOST);
    if (lilith) o.str("");
    o.str("Bellaza").u16(users);
    if (lilith) o.u16(1).u16(1).u16(0).u16(0).u8(0).u8(0).str("").str("").str("").str("");
    return o.done();
  }

  /** Login codes: 1 accepted, 3 wrong password, 5 account already in the game. */
  private void accountLogin(Conn c, In r, boolean lilith) {
    String name = r.str();
    String password = r.text(r.u16());
    int code;
    Account account = accounts.get(name);
    if (!name.matches("[A-Za-z0-9]{1,20}") || password.isEmpty()) code = 2;
    else if (account == null) {
      accounts.put(name, new Account(name, password));
      code = 1;
    } else if (!account.password.equals(password)) code = 3;
    else code = account.game != null ? 5 : 1;
    Out o = new Out().u8(0xF3);
    if (lilith) o.u16(0);
    c.send(o.u8(code).done());
  }

  /**
   * The game login: wrong secrets get code 3. When the account is already in, a request with the
   * confirmation tail (u16 0x4D4B, u8 1, u8 stage, u32 id) is asked to confirm (0xFE, 1, id, the
   * character in use); the second stage with that id closes the old connection. Otherwise the reply
   * is the nation (0 before it is chosen).
   */
  private void gameLogin(Conn c, In r) {
    String name = r.str();
    String password = r.text(r.u16());
    boolean tail = r.left() == 8 && r.peek16() == 0x4D4B;
    int stage = 0; long id = 0;
    if (tail) { r.u16(); r.u8(); stage = r.u8(); id = r.u32(); }
    Account account = accounts.get(name);
    if (account == null || !account.password.equals(password)) {
      c.send(new Out().u8(0x01).u8(3).done());
      return;
    }
    Conn other = account.game;
    if (other != null && other != c) {
      if (!tail) { c.send(new Out().u8(0x01).u8(5).done()); return; }
      if (stage != 2 || id == 0 || id != c.confirm) {
        c.confirm = 1 + (System.nanoTime() & 0x7FFFFFFF);
        c.send(new Out().u8(0x01).u8(0xFE).u8(1).u32(c.confirm)
            .str(other.hero == null ? "" : other.hero.name).done());
        return;
      }
      other.send(new Out().u8(0xE9).u8(0xF7).str("Hesaba baska bir cihazdan girildi.").done());
      other.close();
    }
    c.confirm = 0;
    c.account = account;
    account.game = c;
    c.send(token(account));
    c.send(new Out().u8(0x01).u8(account.nation).done());
  }

  /** A fresh resume token for the account (0xE9 0xED 3, u16 length, bytes). */
  private static byte[] token(Account account) {
    new java.security.SecureRandom().nextBytes(account.token);
    return new Out().u8(0xE9).u8(0xED).u8(3).u16(account.token.length).bytes(account.token).done();
  }

  /**
   * The resume request (0xE9 0xED 2: character, account, secret, admin flag, token) puts the
   * character back in the world on this connection: 0xE9 0xED 1, 0x0D 1 0 name, MYINFO and the
   * region lists; the old connection is closed. A wrong secret or token gets 0xE9 0xED 2.
   */
  private void resume(Conn c, In r) {
    String name = r.str(), accountName = r.str();
    String password = r.text(r.u16());
    r.u8();
    byte[] presented = r.bytes(r.u16());
    Account account = accounts.get(accountName);
    Hero hero = null;
    if (account != null) for (Hero h : account.slots) if (h != null && h.name.equals(name)) hero = h;
    if (hero == null || !account.password.equals(password) || !java.util.Arrays.equals(presented, account.token)) {
      c.send(new Out().u8(0xE9).u8(0xED).u8(2).done());
      return;
    }
    if (account.game != null && account.game != c) account.game.close();
    c.account = account; c.hero = hero; account.game = c;
    c.sid = world.nextSid();
    c.send(new Out().u8(0xE9).u8(0xED).u8(1).done());
    c.send(new Out().u8(0x0D).u8(1).u8(0).str(hero.name).done());
    c.send(world.myInfo(c));
    world.enter(c);
  }

  private byte[] characterList(Account account) {
    Out o = new Out().u8(0x0C).u8(1).u8(1);
    for (Hero h : account.slots) {
      if (h == null) { o.str("").u8(0).u16(0).u8(0).u8(0).u8(0).u32(0).u16(0).zeros(17 * 6); continue; }
      o.str(h.name).u8(h.race).u16(h.classId).u8(h.level).u8(0).u8(h.face).u32(h.hair).u16(h.zone);
      int[] shown = {1, 4, 6, 8, 10, 12, 13, 5, 2, 3, 7, 9, 0, 11, 42, 43, 44};
      for (int slot : shown) {
        Item item = h.items[slot];
        o.u32(item.id).u16(item.durability);
      }
    }
    return o.done();
  }

  /** Delete: slot, name, then the code, which is the account's password here. */
  private void deleteCharacter(Conn c, In r) {
    int slot = r.u8();
    String name = r.str();
    String code = new String(r.bytes(r.u16()), java.nio.charset.Charset.forName("windows-1254"));
    Hero hero = slot < 3 ? c.account.slots[slot] : null;
    boolean ok = hero != null && hero.name.equals(name) && code.equals(c.account.password);
    if (ok) c.account.slots[slot] = null;
    c.send(new Out().u8(0x03).u8(ok ? 1 : 0).u8(slot).done());
  }

  // ---- state ----

  static final class Account {
    final String name, password;
    int nation;
    final Hero[] slots = new Hero[4];
    final byte[] token = new byte[16];
    Conn game;
    /** Premiums: type and when it runs out (ms); a new account has Normal for 30 days and Bronze for 7, Normal in use. */
    final long[][] premiums;
    int premium = 1;
    Account(String name, String password) {
      this.name = name; this.password = password;
      long now = System.currentTimeMillis(), day = 24 * 3_600_000L;
      premiums = new long[][] {{1, now + 30 * day}, {3, now + 7 * day}};
    }
  }

  static final class Item {
    long id; int count, durability;
    Item() { }
    Item(long id, int count, int durability) { this.id = id; this.count = count; this.durability = durability; }
    Item copy() { return new Item(id, count, durability); }
  }

  /** One character; its fields are what MYINFO reports. */
  public static final class Hero {
    public String name;
    public int nation, race, classId, face, level = 1, zone = 21, points, hp, mp;
    public long hair, exp, gold, loyalty;
    public float x = 800, z = 800, y;
    public final int[] stats = new int[5], base = new int[5], skills = new int[9];
    final Item[] items = new Item[90];
    public int clan, fame, genieHours, coverTitle, skillTitle;
    byte[] genieOptions;
    /** Achievement id: how many of its deeds were done (GameWorld.ACHIEVEMENTS). */
    final Map<Integer, Long> deeds = new LinkedHashMap<>();
    public final List<String> friends = new ArrayList<>();
    Hero() { for (int i = 0; i < items.length; i++) items[i] = new Item(); }
    public long item(int slot) { return items[slot].id; }
    public int count(int slot) { return items[slot].count; }
    public int durability(int slot) { return items[slot].durability; }
    /** Wears the item in slot down to durability (something to repair). */
    public void wear(int slot, int durability) { items[slot].durability = durability; }
    int maxHp() { return 60 + stats[1] * 8 + level * 12; }
    int maxMp() { return 40 + stats[4] * 8 + level * 6; }
    int attack() { return 10 + stats[0] * 2 + level; }
    int defense() { return 5 + stats[2] + level; }
    long maxWeight() { return 1000 + stats[0] * 50L; }
    long weight() { long w = 0; for (Item i : items) if (i.id != 0) w += 10; return w; }
    long maxExp() { return 100L * level * level; }
  }

  // ---- wire ----

  static final class In {
    final byte[] d; int at;
    In(byte[] d) { this.d = d; }
    int left() { return d.length - at; }
    int u8() { if (at >= d.length) throw new IllegalStateException("short packet"); return d[at++] & 0xFF; }
    int u16() { return u8() | u8() << 8; }
    int peek16() { return at + 1 < d.length ? (d[at] & 0xFF) | (d[at + 1] & 0xFF) << 8 : -1; }
    long u32() { return u16() | (long) u16() << 16; }
    long u64() { return u32() | u32() << 32; }
    byte[] bytes(int n) {
      if (n < 0 || n > left()) throw new IllegalStateException("short packet");
      byte[] b = java.util.Arrays.copyOfRange(d, at, at + n);
      at += n;
      return b;
    }
    String text(int n) { return new String(bytes(n), StandardCharsets.ISO_8859_1); }
    String str() { return text(u16()); }
    String str1() { return text(u8()); }
  }

  static final class Out {
    private final ByteArrayOutputStream b = new ByteArrayOutputStream();
    Out u8(int v) { b.write(v & 0xFF); return this; }
    Out u16(int v) { return u8(v).u8(v >>> 8); }
    Out u32(long v) { return u16((int) v).u16((int) (v >>> 16)); }
    Out u64(long v) { return u32(v).u32(v >>> 32); }
    Out bytes(byte[] v) { b.write(v, 0, v.length); return this; }
    Out zeros(int n) { for (int i = 0; i < n; i++) b.write(0); return this; }
    Out str(String v) { byte[] x = v.getBytes(StandardCharsets.ISO_8859_1); return u16(x.length).bytes(x); }
    /** Text the client shows through WireNames.display: windows-1254 bytes. */
    Out w1254(String v) { byte[] x = v.getBytes(java.nio.charset.Charset.forName("windows-1254")); return u16(x.length).bytes(x); }
    Out str1(String v) { byte[] x = v.getBytes(StandardCharsets.ISO_8859_1); return u8(x.length).bytes(x); }
    byte[] done() { return b.toByteArray(); }
  }
}
