/*
 * Stand-in for the game server's world, part of GameServer (see there): character creation, the
 * player info (MYINFO), and the replies once a character is in the world: movement echoes, chat,
 * notices and whispers, other players, monsters and NPCs with hit points and the effects on them,
 * monsters that die and drop a bundle, loot, the weight, an NPC shop, the Registrar's identity
 * services, the right exchange,
 * item moves and removal, repair, the inn, VIP and clan storages, NPC exchanges, stat and skill
 * points and resets, friends, clan and who of it is online, party, trade, merchant stalls and their
 * previews, events, the server clock,
 * premiums, achievements and titles, the PvP zone's NP rank, the event zones' matches (EventZones), skills' MP, and the cash shop, whose balance answers nothing paid. Every reply is computed from
 * the request and the state kept here; it runs under the GameServer lock.
 */
package org.bellaza.preview.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bellaza.preview.stubs.GameServer.Account;
import org.bellaza.preview.stubs.GameServer.Conn;
import org.bellaza.preview.stubs.GameServer.Hero;
import org.bellaza.preview.stubs.GameServer.In;
import org.bellaza.preview.stubs.GameServer.Item;
import org.bellaza.preview.stubs.GameServer.Out;

final class GameWorld {
  /**
   * Per-connection world state: whisper target, party and invitation, trade partner, the open
   * shop's selling group, the open storage kind (-1 none), the stall (-1 none, 0 own, else the
   * visited owner's id), event, camp and the identity service the Registrar opened (0 none).
   */
  static final class Presence {
    int identity;
    String whisper = "";
    Party party; Conn invitedBy;
    Conn trader; boolean tradeOpen;
    long shop;
    int bank = -1;
    int stall = -1, stallType; boolean stallLive;
    final Item[] stallItems = new Item[12]; final long[] stallPrices = new long[12]; final int[] stallSource = new int[12];
    boolean eventJoined, genie;
    int camp = 1;
  }

  static final class Party { final List<Conn> members = new ArrayList<>(); }

  /** A monster (kind 1, with hit points) or an NPC (kind 2) standing in a zone. */
  static final class Npc {
    final int id, proto, kind, zone; final float x, z; final int maxHp; int hp;
    Npc(int id, int kind, int proto, int zone, float x, float z, int maxHp) {
      this.id = id; this.kind = kind; this.proto = proto; this.zone = zone; this.x = x; this.z = z;
      this.maxHp = maxHp; hp = maxHp;
    }
  }

  /** A dropped bundle: eight item slots, an id 0 slot being empty. */
  static final class Bundle {
    final long id; final Item[] items = new Item[8];
    Bundle(long id) {
      this.id = id;
      for (int i = 0; i < items.length; i++) items[i] = new Item();
    }
  }

  static final long GOLD_ITEM = 900000000L;
  private final GameServer server;
  final EventZones events;
  private int sids = 0, clans = 0;
  private long bundles = 5000;
  final List<Npc> npcs = new ArrayList<>();
  private final java.util.Timer timer = new java.util.Timer("game-world-respawn", true);
  final Map<Long, Bundle> drops = new LinkedHashMap<>();
  final Map<Integer, String> clanNames = new LinkedHashMap<>();
  /** Storages by kind and owner (the account name, or the clan id for the clan bank). */
  final Map<String, Item[]> storages = new LinkedHashMap<>();
  /** Effects on actors (player sid or NPC id): skill to when it ends (ms). */
  final Map<Integer, Map<Long, Long>> effects = new java.util.HashMap<>();
  /** Name tags by character name: the tag's text. */
  final Map<String, String> tags = new LinkedHashMap<>();

  GameWorld(GameServer server) {
    this.server = server;
    events = new EventZones(server, this);
    int id = 10001;
    for (int[] spawn : SPAWNS) {
      npcs.add(new Npc(id++, spawn[1], spawn[2], spawn[0], spawn[3], spawn[4], spawn[5]));
    }
    // The liveness probe (E9 A6 01) every 30 s to everyone in the world: the client answers it,
    // and a world that sends nothing for 90 s counts as lost there.
    timer.schedule(new java.util.TimerTask() {
      @Override public void run() {
        synchronized (server) {
          for (Conn c : server.conns) if (c.inWorld) c.send(new byte[] {(byte) 0xE9, (byte) 0xA6, 1});
        }
      }
    }, 30_000, 30_000);
  }

  void close() { timer.cancel(); events.close(); }

  int nextSid() { return ++sids; }

  // ---- creation and MYINFO ----

  /**
   * The create request (u8 slot, windows-1254 name, u8 race, u16 class, u8 face, u32 hair, five
   * final stats); 0 made, 1 name taken, 2 name not allowed, 3 slot taken, 4 choice invalid, 5 no
   * nation. A new character starts at level 1 in Moradon with 5 free stat points, 10,000 Noah and a
   * weapon of its class, potions and a cap in the bag.
   */
  int create(Account account, In r) {
    int slot = r.u8();
    byte[] raw = r.bytes(r.u16());
    String name = new String(raw, java.nio.charset.StandardCharsets.ISO_8859_1);
    String shown = new String(raw, java.nio.charset.Charset.forName("windows-1254"));
    int race = r.u8(), classId = r.u16(), face = r.u8();
    long hair = r.u32();
    int[] stats = new int[5];
    for (int i = 0; i < 5; i++) stats[i] = r.u8();
    if (account.nation == 0) return 5;
    if (slot > 2 || account.slots[slot] != null) return 3;
    if (shown.isEmpty() || raw.length > 20 || !shown.chars().allMatch(Character::isLetterOrDigit)) return 2;
    for (Account a : server.accounts.values()) {
      for (Hero h : a.slots) if (h != null && h.name.equalsIgnoreCase(name)) return 1;
    }
    int family = family(classId), base = account.nation * 100;
    boolean raceOk = account.nation == 1 ? race >= 1 && race <= 4 : race >= 11 && race <= 13;
    boolean classOk = classId > base && classId <= base + 4 && (race != 1 && race != 11 || classId == base + 1)
        && (race != 4 || classId != base + 1);
    int sum = 0; boolean floor = true;
    for (int i = 0; i < 5; i++) {
      boolean emphasized = family == 3 ? i >= 3 : family == 2 ? i == 1 || i == 2 : i <= 1;
      floor &= stats[i] >= (emphasized ? 65 : 60);
      sum += stats[i];
    }
    if (!raceOk || !classOk || face >= (race <= 2 ? 4 : 8) || hair >= (race <= 3 ? 4 : race == 4 ? 8 : 7)
        || !floor || sum != 320) return 4;
    Hero h = new Hero();
    h.name = name; h.nation = account.nation; h.race = race; h.classId = classId; h.face = face; h.hair = hair;
    System.arraycopy(stats, 0, h.stats, 0, 5);
    System.arraycopy(stats, 0, h.base, 0, 5);
    h.points = 5; h.gold = 10_000;
    long[] weapons = {120110001L, 170110001L, 181110001L, 190110001L};
    give(h, weapons[family - 1], 1);
    give(h, 389010000L, 10);
    give(h, 389020000L, 10);
    give(h, 201110001L, 1);
    if (family == 2) give(h, 391010000L, 100);
    h.hp = h.maxHp(); h.mp = h.maxMp();
    account.slots[slot] = h;
    return 0;
  }

  static int family(int classId) {
    int b = classId % 100;
    return b == 1 || b == 5 || b == 6 ? 1 : b == 2 || b == 7 || b == 8 ? 2 : b == 3 || b == 9 || b == 10 ? 3
        : b == 4 || b == 11 || b == 12 ? 4 : 0;
  }

  /** MYINFO as the character enters; a dead one (down until its next entry) gets its HP and MP back first. */
  byte[] myInfo(Conn c) {
    Hero h = c.hero;
    if (h.hp <= 0) h.hp = h.maxHp();
    if (h.mp <= 0) h.mp = h.maxMp();
    Out o = new Out().u8(0x0E).u32(c.sid).str1(h.name)
        .u16(Math.round(h.x * 10)).u16(Math.round(h.z * 10)).u16(Math.round(h.y * 10))
        .u8(h.nation).u8(h.race).u16(h.classId).u8(h.face).u32(h.hair)
        .u8(0).u8(0).u16(0).u8(h.level).u16(h.points).u64(h.maxExp()).u64(h.exp)
        .u32(h.loyalty).u32(0);
    clan(o, h);
    o.u8(2).u8(3).u8(4).u8(5).u32(0);
    o.u16(h.maxHp()).u16(h.hp).u16(h.maxMp()).u16(h.mp).u32(h.maxWeight()).u32(h.weight());
    for (int i = 0; i < 5; i++) o.u8(h.stats[i]).u8(0);
    o.u16(h.attack()).u16(h.defense()).zeros(6);
    o.u32(h.gold).u8(1).u8(0).u8(0);
    for (int skill : h.skills) o.u8(skill);
    for (Item item : h.items) o.u32(item.id).u16(item.durability).u16(item.count).u8(0).u16(0).u32(0).u32(0);
    o.zeros(76);
    premiums(o.u8(0), c.account);
    o.u8(0).u32(0).zeros(5).u8(0).u16(h.genieHours).u8(0).zeros(5).u64(0).u16(h.coverTitle).u16(h.skillTitle).u32(0).u32(0).u8(0);
    return o.done();
  }

  /** The clan record of MYINFO and player info: id, fame, flag, alliance, cape, colours, mark, name, grade, ranking. */
  void clan(Out o, Hero h) {
    String name = h.clan == 0 ? "" : clanNames.getOrDefault(h.clan, "");
    o.u16(h.clan).u8(h.clan == 0 ? 0 : h.fame).u8(0).u16(0).u16(0xFFFF).u8(0).u8(0).u8(0).u8(0).u16(0)
        .str(name).u8(h.clan == 0 ? 0 : 1).u8(0);
  }

  // ---- entering and leaving ----

  void enter(Conn c) {
    c.inWorld = true;
    arrive(c);
    Out exchangeable = new Out().u8(0xE9).u8(0xE6).u8(2).u8(1).u16(RIGHT_EXCHANGES.length);
    for (long[] rule : RIGHT_EXCHANGES) exchangeable.u32(rule[0]);
    c.send(exchangeable.done());
    clanOnline(c, 39);
    c.send(new Out().u8(0x5F).u8(0x07).u16(4).u16(600).done());
    events.arrive(c);
    java.time.LocalTime clock = java.time.LocalTime.now();
    c.send(new Out().u8(0xE9).u8(0xD8).u32(clock.getHour()).u32(clock.getMinute()).u32(clock.getSecond()).u16(1)
        .str("Border Defense War").u32(20).u32(0).done());
    c.send(premiums(new Out().u8(0x71).u8(1), c.account).u32(0).done());
    java.time.LocalDateTime date = java.time.LocalDateTime.now();
    c.send(new Out().u8(0x13).u16(date.getYear()).u16(date.getMonthValue()).u16(date.getDayOfMonth())
        .u16(date.getHour()).u16(date.getMinute()).done());
  }

  /** The account's premiums with hours left, then the one in use (MYINFO and 0x71 1). */
  static Out premiums(Out o, Account a) {
    long now = System.currentTimeMillis();
    o.u8(a.premiums.length);
    for (long[] p : a.premiums) o.u8((int) p[0]).u16((int) Math.max(0, (p[1] - now + 3_599_999) / 3_600_000));
    return o.u8(a.premium);
  }

  /** 0x71 4: the premium to use; one with hours left is switched to and the list sent, else 0x71 4 0. */
  private void premium(Conn c, In r) {
    if (r.u8() != 4) return;
    int type = r.u8();
    for (long[] p : c.account.premiums) {
      if (p[0] == type && p[1] > System.currentTimeMillis() && type != c.account.premium) {
        c.account.premium = type;
        c.send(premiums(new Out().u8(0x71).u8(1), c.account).u32(0).done());
        return;
      }
    }
    c.send(new Out().u8(0x71).u8(4).u8(0).u16(0).done());
  }

  /** What a player sees on arriving in a zone: the players (0x15), the NPCs (0x1C), the open stalls (0x69) and camps. */
  private void arrive(Conn c) {
    Hero h = c.hero;
    List<Integer> ids = new ArrayList<>();
    for (Conn other : players(h.zone)) if (other != c) ids.add(other.sid);
    c.send(new Out().u8(21).u8(0).done());
    Out list = new Out().u8(21).u8(1).u16(ids.size());
    for (int id : ids) list.u32(id);
    c.send(list.done());
    c.send(new Out().u8(21).u8(2).done());
    broadcast(h.zone, new Out().u8(7).u16(1).u32(c.sid).bytes(playerInfo(c)).done(), c);
    List<Npc> here = npcs(h.zone);
    Out region = new Out().u8(0x1C).u16(here.size());
    for (Npc n : here) region.u32(n.id);
    c.send(region.done());
    Out stalls = new Out();
    int open = 0;
    for (Conn other : players(h.zone)) if (other != c && other.at.stallLive) { stalls.u32(other.sid).u8(other.at.stallType).u8(0); open++; }
    c.send(new Out().u8(105).u8(1).u16(open).bytes(stalls.done()).done());
    if (h.zone == 21) camps(c);
  }

  List<Npc> npcs(int zone) {
    List<Npc> in = new ArrayList<>();
    for (Npc n : npcs) if (n.zone == zone) in.add(n);
    return in;
  }

  Npc npc(int id, int zone) {
    for (Npc n : npcs) if (n.id == id && n.zone == zone) return n;
    return null;
  }

  /** The NpcScene record: prototype, kind, look, nation, rule, state (3 dead), position, facing, speed, object. */
  static byte[] npcRecord(Npc n) {
    return new Out().u16(n.proto).u8(n.kind).u16(n.proto).u8(0).u16(0).u8(n.kind == 1 && n.hp <= 0 ? 3 : 1)
        .u16(Math.round(n.x * 10)).u16(Math.round(n.z * 10)).u16(0).u16(0).u16(0).u16(0).u8(0).done();
  }

  void leave(Conn c) {
    if (!c.inWorld) return;
    leaveParty(c);
    endTrade(c);
    if (c.at.stallLive) broadcast(c.hero.zone, new Out().u8(104).u8(2).u32(c.sid).done(), c);
    clanOnline(c, 40);
    events.depart(c);
    c.inWorld = false;
    broadcast(c.hero.zone, new Out().u8(7).u16(2).u32(c.sid).done(), c);
  }

  List<Conn> players(int zone) {
    List<Conn> in = new ArrayList<>();
    for (Conn conn : server.conns) if (conn.inWorld && conn.hero.zone == zone) in.add(conn);
    return in;
  }

  Conn player(int sid) {
    for (Conn conn : server.conns) if (conn.inWorld && conn.sid == sid) return conn;
    return null;
  }

  Conn player(String name) {
    for (Conn conn : server.conns) if (conn.inWorld && conn.hero.name.equalsIgnoreCase(name)) return conn;
    return null;
  }

  void broadcast(int zone, byte[] packet, Conn except) {
    for (Conn conn : players(zone)) if (conn != except) conn.send(packet);
  }

  /** The other-player record that PlayerScene.info reads. */
  byte[] playerInfo(Conn c) {
    Hero h = c.hero;
    Out o = new Out().str1(h.name).u8(h.nation).zeros(3);
    clan(o, h);
    o.u8(h.level).u8(h.race).u16(h.classId)
        .u16(Math.round(h.x * 10)).u16(Math.round(h.z * 10)).u16(Math.round(h.y * 10))
        .u8(h.face).u32(h.hair).u8(h.hp > 0 ? 1 : 3).u8(0).u32(1).u8(0).u8(1).u8(0).u8(0).zeros(3)
        .u16(0).zeros(4).u8(0).u8(0);
    int[] visible = {4, 10, 1, 12, 13, 5, 6, 8, 42, 43, 44, 45, 46, 49, 48, 47, 50};
    for (int slot : visible) o.u32(h.items[slot].id).u16(h.items[slot].durability).u8(0);
    o.u16(h.zone).zeros(9).u8(0).u8(0).u8(c.at.genie ? 1 : 0).u8(0).u16(0).u32(0).u16(0);
    return o.done();
  }

  // ---- requests in the world ----

  void handle(Conn c, int op, In r) {
    Hero h = c.hero;
    switch (op) {
      case 0x06 -> move(c, r);
      case 0x10 -> chat(c, r.u8(), new String(r.bytes(r.u16()), java.nio.charset.StandardCharsets.ISO_8859_1));
      case 0x35 -> whisperTarget(c, r);
      case 22 -> {
        int count = r.u16();
        Out o = new Out().u8(22);
        List<Conn> found = new ArrayList<>();
        for (int i = 0; i < count; i++) {
          Conn other = player((int) r.u32());
          if (other != null && other != c) found.add(other);
        }
        o.u16(found.size());
        for (Conn other : found) o.u8(0).u32(other.sid).bytes(playerInfo(other));
        c.send(o.done());
      }
      case 0x1D -> {
        Out o = new Out();
        int found = 0;
        for (int i = r.u16(); i > 0; i--) {
          Npc n = npc((int) r.u32(), h.zone);
          if (n != null) { o.u32(n.id).bytes(npcRecord(n)); found++; }
        }
        c.send(new Out().u8(0x1D).u16(found).bytes(o.done()).done());
      }
      case 0x22 -> targetStatus(c, (int) r.u32());
      case 0x08 -> attack(c, r.u8(), (int) r.u32());
      case 0x31 -> magic(c, r);
      case 0x2F -> party(c, r.u8(), r);
      case 0x4B -> gate(c, r.u8(), r);
      case 0x20 -> npcDialog(c, r.u16());
      case 0x21 -> {
        int kind = r.u8();
        if (kind == 1) shopBuy(c, r.u32(), r.u16(), r.u32(), r.u8(), r.u16());
        else if (kind == 2) shopSell(c, r.u32(), r.u16(), r.u32(), r.u8(), r.u16());
      }
      case 0x30 -> trade(c, r.u8(), r);
      case 0x3B -> repair(c, r.u16(), r.u8(), r.u8(), r.u32());
      case 0x45 -> bank(c, r);
      case 0x5C -> exchange(c, r.u16(), r.u32());
      case 0x48 -> {
        if (h.hp * 2 < h.maxHp()) return;
        h.x = 800; h.z = 800; h.y = 0;
        c.send(new Out().u8(0x1E).u16(8000).u16(8000).u16(0).done());
      }
      case 0x28 -> statPoint(c, r.u8() - 1, r.u16());
      case 0x32 -> skillPoint(c, r.u8());
      case 0x34 -> reset(c, r.u8());
      case 0x3F -> removeItem(c, r);
      case 0x1F -> { if (r.u8() == 1) moveItem(c, r.u8(), r.u32(), r.u8(), r.u8()); }
      case 0x24 -> openBundle(c, r.u32());
      case 0x26 -> takeLoot(c, r);
      case 0x49 -> friend(c, r);
      case 0x3C -> clan(c, r);
      case 0x5F -> event(c, r.u8());
      case 0x68 -> stall(c, r.u8(), r);
      case 0xE9 -> wizard(c, r.u8(), r);
      case 0x97 -> genie(c, r);
      case 0x99 -> achievement(c, r.u8(), r);
      case 0x71 -> premium(c, r);
      case 0x80 -> { int sub = r.u8(); if (sub == 1) zoneRank(c); else events.ranking(c, sub); }
      case 0x6E, 0x82, 0x8D, 0x89 -> identity(c, op, r.u8(), r);
      default -> { }
    }
  }

  private void move(Conn c, In r) {
    Hero h = c.hero;
    int x = r.u16(), z = r.u16(), y = r.u16(), speed = r.u16(), state = r.u8();
    h.x = x / 10f; h.z = z / 10f; h.y = y / 10f;
    Out echo = new Out().u8(0x06).u32(c.sid).u16(x).u16(z).u16(y).u16(speed).u8(state);
    for (Conn other : players(h.zone)) other.send(echo.done());
  }

  // ---- achievements, titles and the zone rank ----

  /**
   * 0x99: the query (3: count, ids) gets each id's status (0 not started, 1 under way, 4 earned)
   * and count. A title (0x10 cover, 0x11 skill: id, title) is taken when its achievement is
   * earned and gives that title, the skill title only a bonus one; a refusal comes back as
   * 0x12/0x13 with the id. 0x12/0x13 alone removes the title.
   */
  private void achievement(Conn c, int sub, In r) {
    Hero h = c.hero;
    if (sub == 3) {
      int count = r.u16();
      Out o = new Out().u8(0x99).u8(3).u16(count);
      for (int i = 0; i < count; i++) {
        int id = r.u16();
        long done = h.deeds.getOrDefault(id, 0L);
        o.u16(id).u8(earned(h, id) != null ? 4 : done > 0 ? 1 : 0).u32(done);
      }
      c.send(o.done());
    } else if (sub == 0x10 || sub == 0x11) {
      int id = r.u16(), title = r.u16();
      int[] rule = earned(h, id);
      boolean ok = rule != null && title > 0 && rule[3] == title && (sub == 0x10 || rule[4] == 1);
      if (ok && sub == 0x10) h.coverTitle = title;
      else if (ok) h.skillTitle = title;
      c.send(new Out().u8(0x99).u8(ok ? sub : sub + 2).u16(id).u16(title).u8(ok ? 1 : 0).u8(0).done());
    } else if (sub == 0x12 || sub == 0x13) {
      if (sub == 0x12) h.coverTitle = 0; else h.skillTitle = 0;
      c.send(new Out().u8(0x99).u8(sub).u8(1).u8(0).done());
    }
  }

  /** The achievement's rule when the hero has earned it, else null. */
  private static int[] earned(Hero h, int id) {
    for (int[] rule : ACHIEVEMENTS) if (rule[0] == id && h.deeds.getOrDefault(id, 0L) >= rule[2]) return rule;
    return null;
  }

  /** One more deed of a kind (1 a kill, 2 a stall opened, 3 a friend added); a goal reached is granted (0x99 1). */
  private void deed(Conn c, int kind) {
    for (int[] rule : ACHIEVEMENTS) {
      if (rule[1] == kind && c.hero.deeds.merge(rule[0], 1L, Long::sum) == rule[2]) {
        c.send(new Out().u8(0x99).u8(1).u16(rule[0]).done());
      }
    }
  }

  /**
   * 0x80 1 in the PvP zone: the top ten of each nation there by NP (the stand-in keeps no NP per
   * zone, so the character's NP counts), with clan, no rank symbol or premium bonus; then the
   * asker's place in its nation's ten (0 outside it) and NP.
   */
  private void zoneRank(Conn c) {
    Hero h = c.hero;
    if (h.zone != PVP_ZONE) return;
    List<Conn> here = players(h.zone);
    here.sort((a, b) -> Long.compare(b.hero.loyalty, a.hero.loyalty));
    Out o = new Out().u8(0x80).u8(1);
    int mine = 0;
    for (int nation = 1; nation <= 2; nation++) {
      List<Conn> top = new ArrayList<>();
      for (Conn p : here) if (p.hero.nation == nation && top.size() < 10) top.add(p);
      o.u8(top.size());
      for (Conn p : top) o.str1(p.hero.name).str1(clanNames.getOrDefault(p.hero.clan, "")).u8(0).u32(p.hero.loyalty).u32(0);
      if (top.contains(c)) mine = top.indexOf(c) + 1;
    }
    c.send(o.u16(mine).u32(h.loyalty).u32(0).done());
  }

  // ---- combat ----

  /** 0x22 for a monster, NPC or player in the zone, then the effects on it (0xE9 0xF5 1, count, skill ids). */
  private void targetStatus(Conn c, int id) {
    Npc n = npc(id, c.hero.zone);
    Conn p = n == null ? player(id) : null;
    if (n != null) c.send(health(n.id, n.maxHp, n.hp, n.kind));
    else if (p != null && p.hero.zone == c.hero.zone) c.send(health(p.sid, p.hero.maxHp(), p.hero.hp));
    else return;
    Map<Long, Long> on = effects.getOrDefault(id, new LinkedHashMap<>());
    on.values().removeIf(end -> end <= System.currentTimeMillis());
    Out list = new Out().u8(0xE9).u8(0xF5).u8(1).u8(on.size());
    for (long skill : on.keySet()) list.u32(skill);
    c.send(list.done());
  }

  static byte[] health(int id, int max, int hp) { return health(id, max, hp, id >= 10000 ? 1 : 0); }

  /** The last byte is the actor's kind for the target frame: 1 a monster, 2 an NPC (NPC ids), 0 a player. */
  static byte[] health(int id, int max, int hp, int kind) {
    return new Out().u8(0x22).u32(id).u8(1).u32(max).u32(Math.max(0, hp)).u32(0).zeros(9).u8(kind).done();
  }

  /** A basic attack within 12 units hits for the attack value; 0x08 result 1 hit, 2 kill, 0 miss. EventZones takes those on players, and misses the altar's outside a match or while it is carried. */
  private void attack(Conn c, int type, int id) {
    if (events.attack(c, type, id)) return;
    Hero h = c.hero;
    Npc n = npc(id, h.zone);
    if (n == null || n.kind != 1 || n.hp <= 0 || Math.hypot(n.x - h.x, n.z - h.z) > 12) {
      c.send(new Out().u8(0x08).u8(type).u8(0).u32(c.sid).u32(id).u8(0).done());
      return;
    }
    n.hp = Math.max(0, n.hp - h.attack());
    broadcast(h.zone, new Out().u8(0x08).u8(type).u8(n.hp == 0 ? 2 : 1).u32(c.sid).u32(id).u8(0).done(), null);
    struck(c, n);
  }

  private void struck(Conn c, Npc n) {
    c.send(health(n.id, n.maxHp, n.hp));
    if (n.hp > 0) return;
    effects.remove(n.id);
    broadcast(n.zone, new Out().u8(0x11).u32(n.id).done(), null);
    if (events.carry(c, n)) return;
    gainExp(c, n.maxHp / 5);
    deed(c, 1);
    Bundle b = new Bundle(++bundles);
    long[][] loot = n.proto == 1101 ? new long[][] {{GOLD_ITEM, 60}, {389010000L, 1}}
        : new long[][] {{GOLD_ITEM, 150}, {201210001L, 1}};
    for (int i = 0; i < loot.length; i++) b.items[i] = new Item(loot[i][0], (int) loot[i][1], 0);
    drops.put(b.id, b);
    while (drops.size() > 64) drops.remove(drops.keySet().iterator().next());
    byte[] dropped = new Out().u8(0x23).u32(n.id).u32(b.id).u8(0).done();
    if (c.at.party == null) c.send(dropped);
    else for (Conn m : c.at.party.members) if (m.hero.zone == n.zone) m.send(dropped);
    timer.schedule(new java.util.TimerTask() { // the corpse leaves the region (0x0A 2)
      @Override public void run() {
        synchronized (server) { broadcast(n.zone, new Out().u8(0x0A).u16(2).u32(n.id).done(), null); }
      }
    }, server.respawnMs / 2);
    timer.schedule(new java.util.TimerTask() {
      @Override public void run() {
        synchronized (server) {
          n.hp = n.maxHp;
          broadcast(n.zone, new Out().u8(0x0A).u16(1).u32(n.id).bytes(npcRecord(n)).done(), null);
        }
      }
    }, server.respawnMs);
  }

  private void gainExp(Conn c, long exp) {
    Hero h = c.hero;
    h.exp += exp;
    if (h.exp < h.maxExp()) { c.send(new Out().u8(0x1A).u8(1).u64(h.exp).done()); return; }
    h.exp -= h.maxExp(); h.level++; h.points += 3; h.skills[0]++;
    h.hp = h.maxHp(); h.mp = h.maxMp();
    broadcast(h.zone, new Out().u8(0x1B).u32(c.sid).u8(h.level).u16(h.points).u8(h.skills[0]).u64(h.maxExp())
        .u64(h.exp).u16(h.maxHp()).u16(h.hp).u16(h.maxMp()).u16(h.mp).u32(h.maxWeight()).u32(h.weight()).done(), null);
  }

  static byte[] magicPacket(int phase, long skill, int caster, int target, long x, long y, long z, int data) {
    return new Out().u8(0x31).u8(phase).u32(skill).u32(caster).u32(target).u32(x).u32(y).u32(z)
        .u32(data).u32(0).u32(0).u32(0).done();
  }

  /**
   * Skill phases are echoed to the zone. An impact (3) on a monster hits it for 1.5 times the
   * attack value, an impact at no target hits monsters within 5 units of the point, and a heal
   * (priest n=5, 111505, the HP or MP potion) on a player restores 50. An impact on a monster or
   * player leaves the skill's effect (EFFECTS) on it; phase 5 cancels the caster's.
   * The release (2 for a flying skill, else 3) spends the skill's MP (0x18), refused without it.
   * EventZones takes impacts on the altar and on foes in the event zones.
   */
  private void magic(Conn c, In r) {
    Hero h = c.hero;
    int phase = r.u8();
    long skill = r.u32();
    int caster = (int) r.u32(), target = (int) r.u32();
    long x = r.u32(), y = r.u32(), z = r.u32();
    if (caster != c.sid) return;
    if (phase == 5) { effects.getOrDefault(c.sid, new LinkedHashMap<>()).remove(skill); c.send(magicPacket(5, skill, c.sid, c.sid, 0, 0, 0, 0)); return; }
    if (phase == 4) { broadcast(h.zone, magicPacket(4, skill, caster, target, x, y, z, 0), c); return; }
    if (phase < 1 || phase > 3) return;
    Npc n = target >= 10000 ? npc(target, h.zone) : null;
    if (phase == 3 && n != null && n.kind == 1 && n.hp <= 0) return; // lands on the corpse
    if (phase == 3 && target >= 10000 && (n == null || n.kind != 1)) {
      c.send(magicPacket(4, skill, caster, target, x, y, z, -103));
      return;
    }
    int[] cost = SKILLS.get(skill);
    if (cost != null && phase == (cost[1] == 1 ? 2 : 3)) {
      if (h.mp < cost[0]) { c.send(magicPacket(4, skill, caster, target, x, y, z, -103)); return; }
      h.mp -= cost[0];
      if (cost[0] > 0) c.send(new Out().u8(0x18).u16(h.maxMp()).u16(h.mp).done());
    }
    // A phase 3 on a player carries 1 in its second data word (y): the mark that a buff took.
    broadcast(h.zone, magicPacket(phase, skill, caster, target, x,
        phase == 3 && target >= 0 && target < 10000 ? 1 : y, z, 0), null);
    if (phase != 3) return;
    int damage = h.attack() * 3 / 2;
    if (events.impact(c, n, target, damage)) return;
    if (n != null) { n.hp = Math.max(0, n.hp - damage); affect(n.id, skill); struck(c, n); }
    else if (target == -1) {
      for (Npc near : npcs(h.zone)) {
        if (near.kind == 1 && near.hp > 0 && near.proto != EventZones.ALTAR && Math.hypot(near.x - (int) x, near.z - (int) z) <= 5) {
          near.hp = Math.max(0, near.hp - damage);
          struck(c, near);
        }
      }
    } else {
      Conn p = player(target);
      boolean heal = skill == 111505 || skill == 490010 || skill % 1000 == 5 && family((int) (skill / 1000)) == 4;
      if (p == null || p.hero.zone != h.zone) return;
      affect(p.sid, skill);
      if (heal && p.hero.hp > 0) {
        p.hero.hp = Math.min(p.hero.maxHp(), p.hero.hp + 50);
        p.send(new Out().u8(0x17).u16(p.hero.maxHp()).u16(p.hero.hp).done());
      } else if (skill == 490020) {
        p.hero.mp = Math.min(p.hero.maxMp(), p.hero.mp + 50);
        p.send(new Out().u8(0x18).u16(p.hero.maxMp()).u16(p.hero.mp).done());
      }
    }
  }

  /** An impact of a skill of EFFECTS leaves its effect on the actor hit for the table's seconds. */
  private void affect(int actor, long skill) {
    Integer seconds = EFFECTS.get(skill % 100000);
    if (seconds != null) effects.computeIfAbsent(actor, k -> new LinkedHashMap<>()).put(skill, System.currentTimeMillis() + seconds * 1000L);
  }

  // ---- party ----

  /** Invite (1, by name), answer (2), remove or leave (3), promote (4), leader's mark (0x1F). */
  private void party(Conn c, int sub, In r) {
    Presence at = c.at;
    if (sub == 1) {
      String name = r.str();
      Conn target = player(name);
      int result = target == null || target == c ? 2 : target.at.party != null ? 3
          : at.party != null && at.party.members.size() >= 8 ? 4
          : at.party != null && at.party.members.get(0) != c ? 2 : 1;
      c.send(new Out().u8(0x2F).u8(1).u8(result).str(target == null ? name : target.hero.name).done());
      if (result != 1) return;
      target.at.invitedBy = c;
      target.send(new Out().u8(0x2F).u8(2).u32(c.sid).str(c.hero.name).done());
    } else if (sub == 2) {
      boolean join = r.u8() == 1;
      Conn inviter = at.invitedBy;
      at.invitedBy = null;
      if (inviter == null || !inviter.inWorld || at.party != null) return;
      if (!join) { inviter.send(new Out().u8(0x2F).u8(1).u8(5).str(c.hero.name).done()); return; }
      Party party = inviter.at.party;
      if (party == null) { party = new Party(); party.members.add(inviter); inviter.at.party = party; }
      if (party.members.size() >= 8) { inviter.send(new Out().u8(0x2F).u8(1).u8(4).str(c.hero.name).done()); return; }
      party.members.add(c);
      at.party = party;
      partyList(party);
    } else if (sub == 3) {
      Conn member = player((int) r.u32());
      Party party = at.party;
      if (party == null || member == null || member.at.party != party || member != c && party.members.get(0) != c) return;
      leaveParty(member);
    } else if (sub == 4) {
      Conn member = player((int) r.u32());
      Party party = at.party;
      if (party == null || member == null || member.at.party != party || party.members.get(0) != c) return;
      party.members.remove(member);
      party.members.add(0, member);
      partyList(party);
    } else if (sub == 0x1F) {
      long mark = r.u32();
      r.u32();
      int shown = r.u8();
      if (at.party == null || at.party.members.get(0) != c) return;
      byte[] relay = new Out().u8(0x2F).u8(0x1F).u32(mark).u32(0).u8(shown).done();
      for (Conn m : at.party.members) if (m != c) m.send(relay);
    }
  }

  private void leaveParty(Conn member) {
    Party party = member.at.party;
    if (party == null) return;
    byte[] left = new Out().u8(0x2F).u8(4).u32(member.sid).done();
    for (Conn m : party.members) m.send(left);
    party.members.remove(member);
    member.at.party = null;
    if (party.members.size() < 2) {
      for (Conn m : party.members) {
        m.at.party = null;
        m.send(new Out().u8(0x2F).u8(3).u32(m.sid).u8(0).done());
      }
      party.members.clear();
    } else partyList(party);
  }

  private void partyList(Party party) {
    Out o = new Out().u8(0x2F).u8(3).u32(party.members.get(0).sid).u8(party.members.size());
    for (Conn m : party.members) {
      Hero h = m.hero;
      o.u32(m.sid).str(h.name).u8(h.level).u16(h.classId).u16(h.hp).u16(h.maxHp()).u16(h.mp).u16(h.maxMp());
    }
    byte[] list = o.done();
    for (Conn m : party.members) m.send(list);
  }

  // ---- genie ----

  /**
   * 0x97: start/stop (1), load (2) and save (3) the options, and the envelope (4) in which a
   * running Genie wraps every other request. Starting needs Genie hours, which nothing here grants.
   */
  private void genie(Conn c, In r) {
    Hero h = c.hero;
    int sub = r.u8();
    if (sub == 4) {
      if (r.left() > 0 && (r.d[r.at] & 0xFF) != 0x97) handle(c, r.u8(), r);
    } else if (sub == 1) {
      int state = r.u8();
      if (state == 1 && h.genieHours == 0) c.send(new Out().u8(0x97).u8(1).u8(5).u16(0).done());
      else if (state == 1) { c.at.genie = true; c.send(new Out().u8(0x97).u8(1).u8(1).u16(h.genieHours).done()); }
      else if (state == 2) { c.at.genie = false; c.send(new Out().u8(0x97).u8(1).u8(2).done()); }
      if (state == 1 || state == 2) {
        broadcast(h.zone, new Out().u8(0x97).u8(5).u32(c.sid).u8(c.at.genie ? 1 : 0).done(), c);
      }
    } else if (sub == 2) {
      Out o = new Out().u8(0x97).u8(2).u8(h.genieOptions == null ? 0 : 1);
      if (h.genieOptions != null) o.bytes(h.genieOptions);
      c.send(o.done());
    } else if (sub == 3 && r.left() == 130) {
      h.genieOptions = r.bytes(130);
    }
  }

  // ---- gates and camps ----

  /** The Gate Keeper (14005) lists the warps; a chosen warp moves the player (0x27 03). */
  private void gate(Conn c, int sub, In r) {
    Hero h = c.hero;
    Npc keeper = npc((int) r.u32(), h.zone);
    boolean ok = keeper != null && keeper.proto == 14005 && Math.hypot(keeper.x - h.x, keeper.z - h.z) <= 12;
    if (sub == 1) {
      if (!ok) { c.send(new Out().u8(0x4B).u8(2).done()); return; }
      Out o = new Out().u8(0x4B).u8(1).u16(WARPS.length);
      for (Object[] warp : WARPS) o.u16((Integer) warp[0]).u16((Integer) warp[1]).str((String) warp[2]);
      c.send(o.done());
    } else if (sub == 2) {
      int id = r.u16();
      for (Object[] warp : WARPS) {
        if (ok && (Integer) warp[0] == id) {
          int[] at = (int[]) warp[3];
          moveTo(c, (Integer) warp[1], at[0], at[1]);
        }
      }
    }
  }

  void moveTo(Conn c, int zone, float x, float z) {
    Hero h = c.hero;
    broadcast(h.zone, new Out().u8(7).u16(2).u32(c.sid).done(), c);
    events.depart(c);
    h.zone = zone; h.x = x; h.z = z; h.y = 0;
    c.send(new Out().u8(0x27).u8(3).u16(zone).u16(Math.round(x * 10)).u16(Math.round(z * 10)).u16(0).done());
    arrive(c);
    events.arrive(c);
  }

  private void camps(Conn c) {
    Out o = new Out().u8(0xE9).u8(0xDC).u8(2).u8(1).u8(c.at.camp).u8(3);
    for (int camp = 1; camp <= 3; camp++) {
      int population = 0;
      for (Conn p : players(21)) if (p.at.camp == camp) population++;
      o.u8(camp).u16(population).u8(1);
    }
    c.send(o.done());
  }

  // ---- chat ----

  /** Whispers (2) go to the target, 1, 5 and the notice (7) to the zone, the notice to all (17) to the world, 3 to the party, 6 to the clan. */
  private void chat(Conn c, int channel, String text) {
    Hero h = c.hero;
    if (channel == 2) {
      Conn target = player(c.at.whisper);
      if (target != null) target.send(chatLine(2, c, text));
      return;
    }
    byte[] line = chatLine(channel, c, text);
    if (channel == 1 || channel == 5 || channel == 7) broadcast(h.zone, line, null);
    else if (channel == 17) { for (Conn conn : server.conns) if (conn.inWorld) conn.send(line); }
    else if (channel == 3 && c.at.party != null) for (Conn m : c.at.party.members) m.send(line);
    else if (channel == 6 && h.clan != 0) {
      for (Conn conn : server.conns) if (conn.inWorld && conn.hero.clan == h.clan) conn.send(line);
    }
  }

  private byte[] chatLine(int type, Conn from, String text) {
    return new Out().u8(0x10).u8(type).u8(from.hero.nation).u32(from.sid).str1(from.hero.name).str(text).done();
  }

  private void whisperTarget(Conn c, In r) {
    if (r.u8() != 1) return;
    String name = new String(r.bytes(r.u16()), java.nio.charset.StandardCharsets.ISO_8859_1);
    Conn target = player(name);
    Out o = new Out().u8(0x35).u8(1);
    if (target == null || target == c) o.u16(0).u8(0);
    else {
      c.at.whisper = target.hero.name;
      o.u16(1).str(target.hero.name).u16(0).u8(0);
    }
    c.send(o.done());
  }

  // ---- points and resets ----

  private void statPoint(Conn c, int ability, int amount) {
    Hero h = c.hero;
    if (ability < 0 || ability > 4 || amount != 1 || h.points < 1 || h.stats[ability] >= 255) return;
    h.stats[ability]++; h.points--;
    h.hp = Math.min(h.hp, h.maxHp()); h.mp = Math.min(h.mp, h.maxMp());
    c.send(new Out().u8(0x28).u8(ability + 1).u16(h.stats[ability]).u16(h.maxHp()).u16(h.maxMp())
        .u16(h.attack()).u32(h.maxWeight()).u16(h.hp).u16(h.mp).done());
  }

  private void skillPoint(Conn c, int book) {
    Hero h = c.hero;
    if (book >= 5 && book <= 8 && h.skills[0] > 0 && h.skills[book] < h.level) { h.skills[0]--; h.skills[book]++; }
    if (book >= 5 && book <= 8) c.send(new Out().u8(0x32).u8(book).u8(h.skills[book]).done());
  }

  /** Type 3 gives the stat points back (equipment must be off), type 4 the skill points; free. */
  private void reset(Conn c, int type) {
    Hero h = c.hero;
    if (type == 3) {
      int spent = 0;
      for (int i = 0; i < 5; i++) spent += h.stats[i] - h.base[i];
      boolean dressed = false;
      for (int i = 0; i < 14; i++) dressed |= h.items[i].id != 0;
      if (dressed || spent == 0) {
        c.send(new Out().u8(0x34).u8(3).u8(dressed ? 4 : 2).u32(h.gold).done());
        return;
      }
      System.arraycopy(h.base, 0, h.stats, 0, 5);
      h.points += spent;
      h.hp = Math.min(h.hp, h.maxHp()); h.mp = Math.min(h.mp, h.maxMp());
      Out o = new Out().u8(0x34).u8(3).u8(1).u32(h.gold);
      for (int s : h.stats) o.u16(s);
      c.send(o.u16(h.maxHp()).u16(h.maxMp()).u16(h.attack()).u32(h.maxWeight()).u16(h.points).done());
    } else if (type == 4) {
      int spent = 0;
      for (int i = 1; i < 9; i++) { spent += h.skills[i]; h.skills[i] = 0; }
      if (spent == 0) { c.send(new Out().u8(0x34).u8(4).u8(2).u32(h.gold).done()); return; }
      h.skills[0] += spent;
      c.send(new Out().u8(0x34).u8(4).u8(1).u32(h.gold).u8(h.skills[0]).done());
    }
  }

  // ---- inventory ----

  /**
   * An item move (0x1F 1): direction and the indexes within their sections, as InventorySlots.route
   * gives them. The two slots swap; the reply carries the new totals, then the bag's ids (0xE9 0xE6)
   * unless both slots are storage, and others in the zone see equipment changes (0x2D).
   */
  private void moveItem(Conn c, int direction, long id, int from, int to) {
    Hero h = c.hero;
    int[][] sections = {null, {1, 0}, {0, 1}, {1, 1}, {0, 0}, null, null, {1, 2}, {2, 1}, {1, 3}, {3, 1}, {3, 3}};
    int[] start = {0, 14, 42, 54}, size = {14, 28, 12, 36};
    int[] way = direction < sections.length ? sections[direction] : null;
    if (way == null || from >= size[way[0]] || to >= size[way[1]] || h.items[start[way[0]] + from].id != id || id == 0) {
      c.send(new Out().u8(0x1F).u8(1).u8(0).done());
      return;
    }
    int source = start[way[0]] + from, target = start[way[1]] + to;
    Item moved = h.items[source];
    h.items[source] = h.items[target];
    h.items[target] = moved;
    c.send(new Out().u8(0x1F).u8(1).u8(1).u16(h.attack()).u16(h.defense()).u32(h.maxWeight()).u16(0)
        .u16(h.maxHp()).u16(h.maxMp()).zeros(10).zeros(12).done());
    if (way[0] != 3 || way[1] != 3) {
      Out list = new Out().u8(0xE9).u8(0xE6).u8(0);
      for (int i = 14; i < 42; i++) list.u8(1).u8(i - 14).u32(h.items[i].id);
      c.send(list.done());
    }
    for (int slot : new int[] {source, target}) {
      if (slot < 14) {
        Item now = h.items[slot];
        broadcast(h.zone, new Out().u8(0x2D).u32(c.sid).u8(slot).u32(now.id).u16(now.durability).u8(0).done(), c);
      }
    }
  }

  private void removeItem(Conn c, In r) {
    Hero h = c.hero;
    int equipped = r.u8(), pos = r.u8();
    long id = r.u32();
    int slot = equipped == 1 ? pos : pos + 14;
    boolean ok = slot >= 0 && slot < 42 && h.items[slot].id == id && id != 0;
    if (ok) h.items[slot] = new Item();
    c.send(new Out().u8(0x3F).u8(ok ? 1 : 0).done());
  }

  /** The full bag (slots 14..41), as 0x1F result 2, used after trades, stalls and the shop. */
  void sendBag(Conn c) {
    Out o = new Out().u8(0x1F).u8(2).u8(1);
    for (int i = 14; i < 42; i++) {
      Item item = c.hero.items[i];
      o.u32(item.id).u16(item.durability).u16(item.count).u8(0).u16(0).u32(0).u32(0);
    }
    c.send(o.done());
  }

  void sendGold(Conn c) { c.send(new Out().u8(0x4A).u8(1).u32(0).u32(c.hero.gold).done()); }

  void sendWeight(Conn c) { c.send(new Out().u8(0x54).u32(c.hero.weight()).done()); }

  /** The first bag slot holding the item (stackable) or the first empty one; -1 when full. */
  static int freeSlot(Hero h, long id, boolean stack) {
    if (stack) for (int i = 14; i < 42; i++) if (h.items[i].id == id) return i;
    for (int i = 14; i < 42; i++) if (h.items[i].id == 0) return i;
    return -1;
  }

  /** Puts the item on its stack (stackable rows) or into the first empty bag slot; the slot or -1. */
  static int give(Hero h, long id, int count) {
    long[] row = row(id);
    boolean stack = row != null && row[3] == 1;
    int slot = freeSlot(h, id, stack);
    if (slot < 0) return -1;
    Item item = h.items[slot];
    if (item.id == id && stack) item.count += count;
    else h.items[slot] = new Item(id, count, durability(id));
    return slot;
  }

  /** Full durability of a fresh item: the catalogue's, 0 for items without one. */
  static int durability(long id) {
    long[] row = row(id);
    return row == null ? 0 : (int) row[4];
  }

  static long[] row(long id) {
    for (long[] row : ITEMS) if (row[0] == id) return row;
    return null;
  }

  // ---- NPC dialog and shop ----

  /** 0x20 answer: mode (1 shop, 3 bank, 4 the Registrar's services, 0 none), npc, selling group. */
  private void npcDialog(Conn c, int id) {
    Npc n = null;
    for (Npc candidate : npcs(c.hero.zone)) if ((candidate.id & 0xFFFF) == id && candidate.kind == 2) n = candidate;
    long group = 0;
    int mode = 0;
    if (n != null && Math.hypot(n.x - c.hero.x, n.z - c.hero.z) <= 12) {
      for (long[] shop : SHOPS) if (shop[0] == n.proto) { group = shop[1]; mode = 1; }
      if (n.proto == 14004) mode = 3;
      if (n.proto == REGISTRAR) mode = 4;
    }
    c.at.shop = mode == 1 ? group : 0;
    c.send(new Out().u8(0x20).u8(mode).u16(id).u32(group).done());
  }

  /**
   * 0x21 1: group, npc, item, bag index, count. The item must be in the open shop's group; it costs
   * the catalogue's buy price (NP for group 249000, and 18 for potions at group 1003). Refusals are
   * 0x21 0 with the reason (1 balance, 2 bag, 4 not sold here).
   */
  private void shopBuy(Conn c, long group, int npc, long item, int slot, int count) {
    Hero h = c.hero;
    long[] row = row(item);
    boolean sold = false;
    for (long[] shop : SHOPS) if (shop[1] == group) for (int i = 2; i < shop.length; i++) sold |= shop[i] == item;
    int reason = 0;
    if (group != c.at.shop || !sold || row == null || count < 1 || count > 9999 || row[3] != 1 && count != 1) reason = 4;
    long price = row == null ? 0 : group == 249000 ? row[2] : group == 1003 && item != 391010000L ? 18 : row[1];
    boolean points = group == 249000;
    Item held = slot < 28 ? h.items[slot + 14] : null;
    if (reason == 0 && price * count > (points ? h.loyalty : h.gold)) reason = 1;
    if (reason == 0 && (held == null || held.id != 0 && (held.id != item || row[3] != 1))) reason = 2;
    if (reason != 0) { c.send(new Out().u8(0x21).u8(0).u8(reason).done()); return; }
    if (points) h.loyalty -= price * count; else h.gold -= price * count;
    if (held.id == item) held.count += count;
    else h.items[slot + 14] = new Item(item, count, durability(item));
    c.send(new Out().u8(0x21).u8(1).u32(points ? h.loyalty : h.gold).u32(item).u8(1).done());
    Item now = h.items[slot + 14];
    c.send(new Out().u8(0x3D).u16(1).u8(1).u8(slot).u32(now.id).u32(now.count).u8(0).u16(now.durability)
        .u32(0).u32(0).done());
    sendWeight(c);
  }

  /**
   * 0x21 2: group, npc, item, bag index, count, to the open shop; it pays catalog.json's SellPrice
   * (a sixth of the buy price) in Noah and sends the bag and weight (0x54). Refused (0x21 0 4) when the item is not
   * there.
   */
  private void shopSell(Conn c, long group, int npc, long item, int slot, int count) {
    Hero h = c.hero;
    long[] row = row(item);
    Item held = slot < 28 ? h.items[slot + 14] : null;
    if (group != c.at.shop || group == 0 || row == null || held == null || held.id != item || count < 1
        || count > Math.max(1, held.count)) {
      c.send(new Out().u8(0x21).u8(0).u8(4).done());
      return;
    }
    h.gold += row[1] / 6 * count;
    if (held.count > count) held.count -= count; else h.items[slot + 14] = new Item();
    c.send(new Out().u8(0x21).u8(1).u32(h.gold).u32(item).u8(2).done());
    sendBag(c);
    sendWeight(c);
  }

  /** The NPC (kind 2) with that id within 12 units of the player, or null. */
  private Npc near(Conn c, int id) {
    for (Npc n : npcs(c.hero.zone))
      if ((n.id & 0xFFFF) == id && n.kind == 2 && Math.hypot(n.x - c.hero.x, n.z - c.hero.z) <= 12) return n;
    return null;
  }

  /** Shop rows of an NPC prototype; null for NPCs that sell nothing. */
  static long[] shopOf(int proto) {
    for (long[] shop : SHOPS) if (shop[0] == proto) return shop;
    return null;
  }

  /** One item of a 0x3D update: kind 0 worn / 1 bag, the index there; itemType 100 marks a grant. */
  static Out slotUpdate(Out o, Hero h, int slot, int itemType) {
    Item now = h.items[slot];
    return o.u8(slot < 14 ? 0 : 1).u8(slot < 14 ? slot : slot - 14).u32(now.id).u32(now.id == 0 ? 0 : Math.max(1, now.count))
        .u8(itemType).u16(now.durability).u32(0).u32(0);
  }

  /**
   * 0x3B: npc, 1 worn / 0 bag, index, item. A shop NPC within 12 units mends the item to the
   * catalogue's full durability for the share of its buy price worn away: 0x3B 1 with the gold
   * left and the slot as 0x3D, or 0x3B 0 with the gold unchanged.
   */
  private void repair(Conn c, int id, int worn, int index, long item) {
    Hero h = c.hero;
    Npc n = near(c, id);
    int slot = worn == 1 ? index : index + 14, full = durability(item);
    Item held = slot < 42 ? h.items[slot] : null;
    long[] row = row(item);
    boolean ok = n != null && shopOf(n.proto) != null && held != null && held.id == item && row != null
        && full > 0 && held.durability < full;
    long cost = ok ? Math.max(1, row[1] * (full - held.durability) / full) : 0;
    if (!ok || cost > h.gold) { c.send(new Out().u8(0x3B).u8(0).u32(h.gold).done()); return; }
    h.gold -= cost;
    held.durability = full;
    c.send(new Out().u8(0x3B).u8(1).u32(h.gold).done());
    c.send(slotUpdate(new Out().u8(0x3D).u16(1), h, slot, 0).done());
  }

  // ---- storages ----

  Item[] storage(int kind, String owner) {
    return storages.computeIfAbsent(kind + ":" + owner, key -> {
      Item[] items = new Item[192];
      for (int i = 0; i < items.length; i++) items[i] = new Item();
      return items;
    });
  }

  private Item[] storage(Conn c, int kind) {
    return storage(kind, kind == 2 ? Integer.toString(c.hero.clan) : c.account.name);
  }

  /** 0x45 1: the open storage's whole content (kind, stored Noah 0, the filled slots). */
  private void sendStorage(Conn c) {
    Item[] items = storage(c, c.at.bank);
    Out list = new Out();
    int count = 0;
    for (int i = 0; i < items.length; i++) {
      if (items[i].id == 0) continue;
      list.u8(i).u32(items[i].id).u16(items[i].count).u16(items[i].durability);
      count++;
    }
    c.send(new Out().u8(0x45).u8(1).u8(c.at.bank).u32(0).u8(count).bytes(list.done()).done());
  }

  /**
   * 0x45 1 (kind, npc) opens a storage: the inn bank at the Warehouse Keeper within 12 units, the
   * account's VIP bank anywhere, the clan bank for a clan member; a refusal is not answered. 0x45 2
   * (operation 1 deposit / 2 withdraw, kind, item, bag index, storage slot, count) moves that many
   * of the item from one side into the empty slot on the other: 0x45 1 with the storage, the bag
   * (0x1F 2), the weight (0x54), then 0x45 2 operation result.
   */
  private void bank(Conn c, In r) {
    Hero h = c.hero;
    int sub = r.u8();
    if (sub == 1) {
      int kind = r.u8(), id = r.u16();
      Npc n = near(c, id);
      if (kind == 0 ? n == null || n.proto != 14004 : kind != 1 && (kind != 2 || h.clan == 0)) return;
      c.at.bank = kind;
      sendStorage(c);
    } else if (sub == 2) {
      int operation = r.u8(), kind = r.u8();
      long item = r.u32();
      int bag = r.u8() + 14, slot = r.u8(), count = r.u16();
      Item[] store = kind == c.at.bank && (kind != 2 || h.clan != 0) ? storage(c, kind) : null;
      boolean ok = store != null && (operation == 1 || operation == 2) && bag < 42 && slot < store.length;
      Item[] source = operation == 1 ? h.items : store, target = operation == 1 ? store : h.items;
      int from = operation == 1 ? bag : slot, to = operation == 1 ? slot : bag;
      ok = ok && item != 0 && source[from].id == item && target[to].id == 0 && count >= 1
          && count <= Math.max(1, source[from].count);
      if (ok && count >= source[from].count) { target[to] = source[from]; source[from] = new Item(); }
      else if (ok) { target[to] = new Item(item, count, source[from].durability); source[from].count -= count; }
      if (ok) { sendStorage(c); sendBag(c); sendWeight(c); }
      c.send(new Out().u8(0x45).u8(2).u8(operation).u8(ok ? 1 : 0).done());
    }
  }

  // ---- NPC exchanges ----

  /**
   * 0x5C: npc, exchange id (the item to make). A row of EXCHANGES for that NPC within 12 units
   * takes the materials and the Noah and grants the award: 0x5C 1 id, the Noah (0x4A) and the
   * changed slots as 0x3D, the award marked granted (item type 100). Otherwise 0x5C with 2 missing
   * materials (in one stack), 3 bag full, 4 missing Noah, 0 no such exchange.
   */
  private void exchange(Conn c, int id, long award) {
    Hero h = c.hero;
    Npc n = near(c, id);
    long[] rule = null;
    for (long[] row : EXCHANGES) if (n != null && row[0] == n.proto && row[1] == award) rule = row;
    int material = -1;
    for (int i = 14; i < 42 && rule != null && material < 0; i++) if (h.items[i].id == rule[3] && h.items[i].count >= rule[4]) material = i;
    boolean stacks = row(award) != null && row(award)[3] == 1;
    int result = rule == null ? 0 : material < 0 ? 2 : h.gold < rule[5] ? 4 : freeSlot(h, award, stacks) < 0 ? 3 : 1;
    if (result != 1) {
      c.send(new Out().u8(0x5C).u8(result).u32(award).done());
      return;
    }
    h.items[material].count -= (int) rule[4];
    if (h.items[material].count == 0) h.items[material] = new Item();
    h.gold -= rule[5];
    int slot = give(h, award, (int) rule[2]);
    c.send(new Out().u8(0x5C).u8(1).u32(award).done());
    if (rule[5] != 0) sendGold(c);
    c.send(slotUpdate(slotUpdate(new Out().u8(0x3D).u16(2), h, material, 0), h, slot, 100).done());
  }

  // ---- trade handshake ----

  /** 0x30: request (1, u32 target), answer (2, u8 1 agrees), cancel (8); relayed to the partner. */
  private void trade(Conn c, int sub, In r) {
    Presence at = c.at;
    if (sub == 1) {
      Conn target = player((int) r.u32());
      if (at.trader != null || target == null || target == c || target.hero.zone != c.hero.zone
          || target.at.trader != null || target.at.stallLive || at.stallLive) {
        c.send(new Out().u8(0x30).u8(2).u8(0).done());
        return;
      }
      at.trader = target; at.tradeOpen = false;
      target.at.trader = c; target.at.tradeOpen = false;
      target.send(new Out().u8(0x30).u8(1).u32(c.sid).done());
    } else if (sub == 2) {
      int result = r.u8();
      Conn partner = at.trader;
      if (partner == null || partner.at.trader != c || at.tradeOpen) return;
      if (result == 1) { at.tradeOpen = true; partner.at.tradeOpen = true; }
      else { at.trader = null; partner.at.trader = null; }
      partner.send(new Out().u8(0x30).u8(2).u8(result == 1 ? 1 : 0).done());
    } else if (sub == 8) {
      endTrade(c);
    }
  }

  void endTrade(Conn c) {
    Conn partner = c.at.trader;
    c.at.trader = null; c.at.tradeOpen = false;
    if (partner != null && partner.at.trader == c) {
      partner.at.trader = null; partner.at.tradeOpen = false;
      partner.send(new Out().u8(0x30).u8(8).done());
    }
  }

  // ---- loot ----

  private void openBundle(Conn c, long id) {
    Bundle b = drops.get(id);
    Out o = new Out().u8(0x24).u32(id);
    if (b == null) { c.send(o.u8(0).u32(0).u16(0).done()); return; }
    o.u8(1);
    for (Item item : b.items) o.u32(item.id).u16(item.count);
    c.send(o.done());
  }

  private void takeLoot(Conn c, In r) {
    Hero h = c.hero;
    long id = r.u32(), itemId = r.u32();
    int offset = r.u16();
    Bundle b = drops.get(id);
    if (b == null || offset >= b.items.length || b.items[offset].id != itemId || itemId == 0) {
      c.send(new Out().u8(0x26).u8(0).done());
      return;
    }
    Item item = b.items[offset];
    int slot = 0xFF;
    if (itemId == GOLD_ITEM) h.gold += item.count;
    else {
      int free = give(h, itemId, item.count);
      if (free < 0) { c.send(new Out().u8(0x26).u8(7).done()); return; }
      slot = free - 14;
    }
    b.items[offset] = new Item();
    boolean empty = true;
    for (Item left : b.items) empty &= left.id == 0;
    if (empty) drops.remove(id);
    int count = slot == 0xFF ? item.count : h.items[slot + 14].count;
    c.send(new Out().u8(0x26).u8(1).u32(id).u8(slot).u32(itemId).u16(count).u32(h.gold).u16(offset).done());
    sendWeight(c);
  }

  // ---- friends and clan ----

  private void friend(Conn c, In r) {
    Hero h = c.hero;
    int sub = r.u8();
    if (sub == 1 || sub == 2) {
      if (sub == 2) for (int i = r.u16(); i > 0; i--) r.str();
      Out o = new Out().u8(0x49).u8(2).u16(h.friends.size());
      for (String name : h.friends) friendRecord(o, name);
      c.send(o.done());
    } else if (sub == 3 || sub == 4) {
      String name = r.str();
      Hero other = server.hero(name);
      int result;
      if (sub == 3) {
        result = other == null || other == h ? 1 : h.friends.size() >= 24 ? 2 : 0;
        if (result == 0 && !h.friends.contains(other.name)) { h.friends.add(other.name); deed(c, 3); }
      } else result = h.friends.removeIf(f -> f.equalsIgnoreCase(name)) ? 0 : 1;
      Out o = new Out().u8(0x49).u8(sub).u8(result);
      friendRecord(o, other == null ? name : other.name);
      c.send(o.done());
    }
  }

  private void friendRecord(Out o, String name) {
    Conn online = player(name);
    o.str(name).u32(online == null ? 0 : online.sid).u8(online == null ? 0 : 1);
  }

  /** 0x3C 39 (in the world) or 40 (out of it) with the name, to the character's clan members in the world. */
  private void clanOnline(Conn c, int sub) {
    if (c.hero.clan == 0) return;
    byte[] notice = new Out().u8(0x3C).u8(sub).str1(c.hero.name).done();
    for (Conn conn : server.conns) if (conn.inWorld && conn != c && conn.hero.clan == c.hero.clan) conn.send(notice);
  }

  /** 0x3C 16 1: the member's clan id and fame now, to it and the members of clan (the one joined or left). */
  private void clanChanged(Conn member, int clan) {
    byte[] changed = new Out().u8(0x3C).u8(16).u8(1).u32(member.sid).u16(member.hero.clan).u8(member.hero.fame).done();
    for (Conn conn : server.conns) if (conn.inWorld && (conn == member || conn.hero.clan == clan)) conn.send(changed);
  }

  private void clan(Conn c, In r) {
    Hero h = c.hero;
    int sub = r.u8();
    if (sub == 1) {
      String name = r.str();
      int result = h.clan != 0 ? 5 : h.level < 30 ? 2 : h.gold < 500_000 ? 4
          : name.isEmpty() || clanNames.containsValue(name) ? 3 : 1;
      if (result != 1) { c.send(new Out().u8(0x3C).u8(1).u8(result).done()); return; }
      h.clan = ++clans; h.fame = 1; h.gold -= 500_000;
      clanNames.put(h.clan, name);
      c.send(new Out().u8(0x3C).u8(1).u8(1).u32(c.sid).u16(h.clan).str(name).u8(1).u8(0).u32(h.gold).done());
    } else if (sub == 2) {
      Conn target = player((int) r.u32());
      if (h.clan == 0 || h.fame < 1 || h.fame > 2 || target == null || target.hero.clan != 0) {
        c.send(new Out().u8(0x3C).u8(2).u8(2).done());
        return;
      }
      target.send(new Out().u8(0x3C).u8(17).u8(1).u32(c.sid).u16(h.clan).str(h.name).done());
      c.send(new Out().u8(0x3C).u8(2).u8(0).done());
    } else if (sub == 17) {
      boolean accept = r.u8() == 1;
      Conn inviter = player((int) r.u32());
      int clan = r.u16();
      if (!accept || inviter == null || inviter.hero.clan != clan || h.clan != 0) return;
      h.clan = clan; h.fame = 5;
      byte[] joined = new Out().u8(0x3C).u8(2).u8(1).u32(c.sid).u16(clan).u8(h.fame).u8(0).u16(0)
          .u16(0xFFFF).u8(0).u8(0).u8(0).u8(0).u16(0).str(clanNames.get(clan)).u8(1).u8(0).done();
      c.send(joined);
      inviter.send(joined);
      clanChanged(c, clan);
    } else if (sub == 3) {
      if (h.clan == 0) return;
      int clan = h.clan;
      h.clan = 0; h.fame = 0;
      byte[] left = new Out().u8(0x3C).u8(3).u8(1).u32(c.sid).u16(clan).u8(0).done();
      for (Conn conn : server.conns) if (conn.inWorld && (conn == c || conn.hero.clan == clan)) conn.send(left);
    } else if (sub == 4) {
      String name = r.str();
      Hero member = server.hero(name);
      if (h.clan == 0 || h.fame != 1 || member == null || member.clan != h.clan || member == h) {
        c.send(new Out().u8(0x3C).u8(4).u8(2).done());
        return;
      }
      member.clan = 0; member.fame = 0;
      c.send(new Out().u8(0x3C).u8(4).u8(1).done());
      Conn gone = player(member.name);
      if (gone != null) gone.send(new Out().u8(0x3C).u8(4).u8(1).done());
      if (gone != null) clanChanged(gone, h.clan);
    } else if (sub == 13) {
      if (h.clan == 0) { c.send(new Out().u8(0x3C).u8(13).u8(2).done()); return; }
      List<Hero> members = new ArrayList<>();
      for (Account a : server.accounts.values()) for (Hero m : a.slots) if (m != null && m.clan == h.clan) members.add(m);
      Out o = new Out().u8(0x3C).u8(13).u8(1).u16(h.clan).u16(members.size()).u16(50).str("").u16(members.size());
      for (Hero m : members) {
        o.str(m.name).u8(m.fame).u8(0).u8(m.level).u16(m.classId).u8(player(m.name) == null ? 0 : 1).str("").u32(0);
      }
      c.send(o.done());
    }
  }

  // ---- events ----

  private void event(Conn c, int sub) {
    if (sub != 0x08 && sub != 0x09) return;
    boolean join = sub == 0x08;
    int status = join != c.at.eventJoined ? 1 : 2;
    if (status == 1) c.at.eventJoined = join;
    c.send(new Out().u8(0x5F).u8(sub).u8(status).u16(4).done());
    int karus = 0, elmo = 0;
    for (Conn conn : server.conns) {
      if (conn.inWorld && conn.at.eventJoined) { if (conn.hero.nation == 1) karus++; else elmo++; }
    }
    byte[] counts = new Out().u8(0x5F).u8(0x10).u16(4).u16(karus).u16(elmo).done();
    for (Conn conn : server.conns) if (conn.inWorld) conn.send(counts);
  }

  // ---- merchant stalls ----

  /**
   * Opcode 104 (0x68). Selling stalls: open 1, add (0xE9 0xB5 3), remove 4, publish 7, close 2;
   * visitors look 5 and buy 6. Buying stalls: open 33, publish the wanted list 34, close 39;
   * visitors look 35 and sell 36. Visitors leave with 8. A preview (49) of a live stall gets its
   * item ids (49) and the first four prices (50).
   */
  private void stall(Conn c, int sub, In r) {
    Presence at = c.at;
    Hero h = c.hero;
    if (sub == 1 || sub == 33) {
      boolean ok = at.stall < 0 && at.trader == null;
      if (ok) { at.stall = 0; at.stallType = sub == 1 ? 0 : 1; at.stallLive = false; java.util.Arrays.fill(at.stallItems, null); }
      c.send(new Out().u8(104).u8(sub).u16(ok ? 1 : 0).done());
    } else if (sub == 34) {
      int count = r.u8();
      long total = 0;
      for (int i = 0; i < count && i < 12; i++) {
        at.stallItems[i] = new Item(r.u32(), r.u16(), 0);
        at.stallPrices[i] = r.u32();
        total += at.stallPrices[i] * at.stallItems[i].count;
      }
      boolean ok = at.stall == 0 && at.stallType == 1 && !at.stallLive && count >= 1 && count <= 12 && total <= h.gold;
      if (!ok) java.util.Arrays.fill(at.stallItems, null);
      at.stallLive = ok;
      c.send(new Out().u8(104).u8(34).u8(ok ? 1 : 0).done());
      if (!ok) return;
      Out shown = new Out().u8(104).u8(40).u32(c.sid);
      for (int i = 0; i < 4; i++) shown.u32(at.stallItems[i] == null ? 0 : at.stallItems[i].id);
      broadcast(h.zone, shown.done(), c);
      deed(c, 2);
    } else if (sub == 39) {
      if (at.stall != 0) return;
      at.stall = -1; at.stallLive = false;
      broadcast(h.zone, new Out().u8(104).u8(39).u32(c.sid).done(), null);
    } else if (sub == 35) {
      Conn owner = player((int) r.u32());
      if (owner == null || !owner.at.stallLive || owner.at.stallType != 1 || owner == c) {
        c.send(new Out().u8(104).u8(35).u8(0).done());
        return;
      }
      Out o = new Out().u8(104).u8(35).u8(1).u32(owner.sid);
      for (int i = 0; i < 12; i++) {
        Item item = owner.at.stallItems[i];
        o.u32(item == null ? 0 : item.id).u16(item == null ? 0 : item.count).u16(item == null ? 0 : durability(item.id))
            .u32(item == null ? 0 : owner.at.stallPrices[i]);
      }
      at.stall = owner.sid;
      c.send(o.done());
    } else if (sub == 36) {
      sellToStall(c, r.u8(), r.u8(), r.u16());
    } else if (sub == 4) {
      int slot = r.u8();
      boolean ok = at.stall == 0 && !at.stallLive && slot < 12 && at.stallItems[slot] != null;
      if (ok) at.stallItems[slot] = null;
      Out o = new Out().u8(104).u8(4).u16(ok ? 1 : 0);
      if (ok) o.u8(slot);
      c.send(o.done());
    } else if (sub == 7) {
      String title = r.str();
      boolean any = false;
      for (Item item : at.stallItems) any |= item != null;
      if (at.stall != 0 || at.stallLive || !any) { c.send(new Out().u8(104).u8(7).u16(0).done()); return; }
      at.stallLive = true;
      Out o = new Out().u8(104).u8(7).u16(1).str(title).u32(c.sid).u8(0);
      for (Item item : at.stallItems) o.u32(item == null ? 0 : item.id);
      broadcast(h.zone, o.done(), null);
      deed(c, 2);
    } else if (sub == 2) {
      if (at.stall != 0) return;
      at.stall = -1; at.stallLive = false;
      broadcast(h.zone, new Out().u8(104).u8(2).u32(c.sid).done(), null);
    } else if (sub == 5) {
      Conn owner = player((int) r.u32());
      if (owner == null || !owner.at.stallLive || owner.at.stallType != 0 || owner == c) {
        c.send(new Out().u8(104).u8(5).u16(0xFFFF).done());
        return;
      }
      Out o = new Out().u8(104).u8(5).u16(1).u32(owner.sid);
      for (int i = 0; i < 12; i++) {
        Item item = owner.at.stallItems[i];
        o.u32(item == null ? 0 : item.id).u16(item == null ? 0 : item.count)
            .u16(item == null ? 0 : item.durability).u32(item == null ? 0 : owner.at.stallPrices[i]);
        special(o);
      }
      o.zeros(12);
      at.stall = owner.sid;
      c.send(o.done());
    } else if (sub == 6) {
      buyFromStall(c, r.u32(), r.u16(), r.u8(), r.u8());
    } else if (sub == 8) {
      at.stall = -1;
      c.send(new Out().u8(104).u8(8).u16(1).done());
    } else if (sub == 49) {
      Conn owner = player((int) r.u32());
      if (owner == null || !owner.at.stallLive || owner == c || owner.hero.zone != h.zone) {
        c.send(new Out().u8(104).u8(49).u8(0).done());
        return;
      }
      Out items = new Out().u8(104).u8(49).u8(1).u32(owner.sid).u8(owner.at.stallType).u8(0);
      Out prices = new Out().u8(104).u8(50).u8(1).u32(owner.sid).u8(owner.at.stallType).u8(0);
      for (int i = 0; i < 12; i++) {
        Item item = owner.at.stallItems[i];
        items.u32(item == null ? 0 : item.id);
        if (i < 4) prices.u32(item == null ? 0 : owner.at.stallPrices[i]).u8(0);
      }
      c.send(items.done());
      c.send(prices.done());
    }
  }

  /** A visitor sells count from bag index source into the buying stall's slot. */
  private void sellToStall(Conn c, int source, int slot, int count) {
    Conn owner = player(c.at.stall);
    Hero h = c.hero;
    Item want = owner == null || slot >= 12 || owner.at.stallType != 1 ? null : owner.at.stallItems[slot];
    Item held = source < 28 ? h.items[source + 14] : null;
    long price = want == null ? 0 : owner.at.stallPrices[slot] * count;
    if (want == null || held == null || held.id != want.id || held.durability != durability(want.id) || count < 1 || count > want.count || count > held.count
        || price > owner.hero.gold || freeSlot(owner.hero, want.id, row(want.id) != null && row(want.id)[3] == 1) < 0) {
      c.send(new Out().u8(104).u8(37).u8(0).done());
      return;
    }
    held.count -= count;
    int left = held.count;
    if (left == 0) h.items[source + 14] = new Item();
    give(owner.hero, want.id, count);
    want.count -= count;
    int wanted = want.count;
    if (wanted == 0) owner.at.stallItems[slot] = null;
    h.gold += price; owner.hero.gold -= price;
    c.send(new Out().u8(104).u8(37).u8(1).u8(slot).u16(wanted).u8(source).u16(left).done());
    sendBag(c); sendGold(c);
    sendBag(owner); sendGold(owner);
    owner.send(new Out().u8(104).u8(38).u8(slot).u16(count).str(h.name).done());
  }

  /** The extra item fields TradeState.special reads: flag, rental, unique (0: no sealed name), expiration. */
  static void special(Out o) { o.u8(0).u16(0).u32(0).u32(0); }

  private void buyFromStall(Conn c, long itemId, int count, int slot, int dest) {
    Conn owner = player(c.at.stall);
    Hero h = c.hero;
    Item item = owner == null || slot >= 12 ? null : owner.at.stallItems[slot];
    long price = item == null ? 0 : owner.at.stallPrices[slot] * count;
    if (item == null || item.id != itemId || count < 1 || count > item.count || price > h.gold
        || dest >= 28 || h.items[dest + 14].id != 0 && h.items[dest + 14].id != itemId) {
      c.send(new Out().u8(104).u8(6).u16(0).done());
      return;
    }
    Item source = owner.hero.items[owner.at.stallSource[slot]];
    if (source.id != itemId || source.count < count) { c.send(new Out().u8(104).u8(6).u16(0).done()); return; }
    source.count -= count;
    if (source.count == 0) owner.hero.items[owner.at.stallSource[slot]] = new Item();
    item.count -= count;
    Item bought = h.items[dest + 14];
    if (bought.id == itemId) bought.count += count;
    else h.items[dest + 14] = new Item(itemId, count, item.durability);
    h.gold -= price; owner.hero.gold += price;
    int remaining = item.count;
    if (remaining == 0) owner.at.stallItems[slot] = null;
    c.send(new Out().u8(104).u8(6).u16(1).u32(itemId).u16(remaining).u8(slot).u8(dest).done());
    sendBag(c); sendGold(c);
    owner.send(new Out().u8(104).u8(3).u16(1).u32(remaining == 0 ? 0 : itemId).u16(remaining)
        .u16(remaining == 0 ? 0 : item.durability).u32(remaining == 0 ? 0 : owner.at.stallPrices[slot])
        .u8(owner.at.stallSource[slot]).u8(slot).u8(0).done());
    owner.send(new Out().u8(104).u8(9).u32(itemId).str(h.name).done());
    sendBag(owner); sendGold(owner);
  }

  // ---- 0xE9 family: stall item add, cash shop, right exchange, identity ----

  private void wizard(Conn c, int sub, In r) {
    Hero h = c.hero;
    if (sub == 181 && r.u8() == 3) {
      long itemId = r.u32();
      int count = r.u16();
      long price = r.u32();
      int source = r.u8(), slot = r.u8();
      r.u8();
      int kc = r.u8();
      Presence at = c.at;
      Item held = source < 28 ? h.items[source + 14] : null;
      boolean used = false;
      for (int i = 0; i < 12; i++) used |= at.stallItems[i] != null && at.stallSource[i] == source + 14;
      if (at.stall != 0 || at.stallLive || held == null || held.id != itemId || count < 1 || count > held.count
          || slot >= 12 || at.stallItems[slot] != null || used || price < 1 || kc != 0) {
        c.send(new Out().u8(104).u8(3).u16(0).u32(itemId).u16(count).u32(source + slot).u32(price)
            .u8(source).u8(slot).u8(kc).done());
        return;
      }
      at.stallItems[slot] = new Item(itemId, count, held.durability);
      at.stallPrices[slot] = price; at.stallSource[slot] = source + 14;
      c.send(new Out().u8(104).u8(3).u16(1).u32(itemId).u16(count).u16(held.durability).u32(price)
          .u8(source).u8(slot).u8(0).done());
    } else if (sub == 167) {
      Out categories = new Out().u8(0xE9).u8(214).u32(CASH_SHOP.length);
      for (int i = 0; i < CASH_SHOP.length; i++) categories.u32(i + 1).w1254(CASH_SHOP[i][0].toString()).u8(1);
      c.send(categories.done());
      int rows = 0;
      for (Object[] category : CASH_SHOP) rows += (category.length - 1) / 2;
      Out products = new Out().u8(0xE9).u8(168).u32(rows);
      int id = 1;
      for (int i = 0; i < CASH_SHOP.length; i++) {
        for (int k = 1; k < CASH_SHOP[i].length; k += 2) {
          products.u32(id++).u32((Long) CASH_SHOP[i][k]).u32((Integer) CASH_SHOP[i][k + 1]).u8(i + 1).u32(1).u8(0);
        }
      }
      c.send(products.done());
      c.send(new Out().u8(0xE9).u8(169).u32(0).u32(0).done());
    } else if (sub == 0xDC && r.u8() == 2 && h.zone == 21) {
      int what = r.u8();
      if (what == 1) camps(c);
      if (what != 2) return;
      int camp = r.u8();
      boolean ok = camp >= 1 && camp <= 3 && camp != c.at.camp;
      if (ok) c.at.camp = camp;
      c.send(new Out().u8(0xE9).u8(0xDC).u8(2).u8(2).u8(ok ? 1 : 0).u8(camp).done());
      if (ok) moveTo(c, 21, h.x, h.z);
    } else if (sub == 0xF3 && r.u8() == 0) {
      // Drop table of a monster in the zone (0, by id) or of a prototype (1): what a kill drops
      // besides Noah, at 100.00% (rate in hundredths); proto 0 means no table.
      int by = r.u8();
      long key = r.u32();
      int proto = 0;
      for (Npc n : npcs) if (n.kind == 1 && (by == 0 ? n.id == key && n.zone == h.zone : n.proto == key)) proto = n.proto;
      Out o = new Out().u8(0xE9).u8(0xF3).u8(1).u16(proto);
      if (proto == 0) o.u32(0);
      else o.u32(1).u32(proto == 1101 ? 389010000L : 201210001L).u16(10000);
      c.send(o.done());
    } else if (sub == 168) {
      // Nothing is ever paid for here: a purchase is answered with the unchanged empty balance.
      c.send(new Out().u8(0xE9).u8(169).u32(0).u32(0).done());
    } else if (sub == 0xE6) {
      rightExchange(c, r.u8(), r);
    } else if (sub == 0xDD) {
      identityOpen(c, r.u16(), r.u8());
    } else if (sub == 0xD1 && r.u8() == 2) {
      tag(c, r);
    }
  }

  /**
   * 0xE9 0xE6: view (4: bag index, item) quotes what one of an item of RIGHT_EXCHANGES held there
   * turns into (4 1, item, count, reward and amount pairs); exchange (5: bag index, item, count,
   * reward) takes count of it and gives count times the reward's amount (5 1, reward, amount), then
   * the bag and the weight. Refusals are result 0.
   */
  private void rightExchange(Conn c, int sub, In r) {
    Hero h = c.hero;
    int bag = r.u8() + 14;
    long item = r.u32(), reward = 0;
    int count = 1, amount = 0;
    if (sub == 5) { count = r.u16(); reward = r.u32(); }
    long[] rule = null;
    for (long[] row : RIGHT_EXCHANGES) if (row[0] == item) rule = row;
    Item held = bag < 42 ? h.items[bag] : null;
    boolean ok = rule != null && held != null && held.id == item && count >= 1 && count <= Math.max(1, held.count);
    if (sub == 4) {
      Out o = new Out().u8(0xE9).u8(0xE6).u8(4).u8(ok ? 1 : 0);
      if (ok) o.u32(item).u8(rule.length / 2);
      for (int i = 1; ok && i < rule.length; i += 2) o.u32(rule[i]).u16((int) rule[i + 1]);
      c.send(o.done());
      return;
    }
    if (sub != 5) return;
    for (int i = 1; ok && i < rule.length; i += 2) if (rule[i] == reward) amount = (int) rule[i + 1] * count;
    if (amount == 0 || freeSlot(h, reward, row(reward) != null && row(reward)[3] == 1) < 0) {
      c.send(new Out().u8(0xE9).u8(0xE6).u8(5).u8(0).done());
      return;
    }
    held.count -= count;
    if (held.count <= 0) h.items[bag] = new Item();
    give(h, reward, amount);
    c.send(new Out().u8(0xE9).u8(0xE6).u8(5).u8(1).u32(reward).u16(amount).done());
    sendBag(c);
    sendWeight(c);
  }

  // ---- identity services ----

  /**
   * 0xE9 0xDD: npc, service (1 name, 2 clan name, 3 tag, 4 race and nation, 5 gender, 6 makeup).
   * The Registrar within 12 units opens it: 0xE9 0xDD 1 service, for service 4 the account's
   * characters instead (0x82 2 1: count, then slot, name, race, nation, class, face, hair);
   * otherwise 0xE9 0xDD 0.
   */
  private void identityOpen(Conn c, int id, int service) {
    Npc n = near(c, id);
    c.at.identity = n != null && n.proto == REGISTRAR && service >= 1 && service <= 6 ? service : 0;
    if (c.at.identity == 0) { c.send(new Out().u8(0xE9).u8(0xDD).u8(0).done()); return; }
    if (service != 4) { c.send(new Out().u8(0xE9).u8(0xDD).u8(1).u8(service).done()); return; }
    Out list = new Out();
    int count = 0;
    for (int i = 0; i < 3; i++) {
      Hero m = c.account.slots[i];
      if (m == null) continue;
      list.u16(i).str(m.name).u8(m.race).u8(m.nation).u16(m.classId).u8(m.face).u32(m.hair);
      count++;
    }
    c.send(new Out().u8(0x82).u8(2).u8(1).u8(count).bytes(list.done()).done());
  }

  /**
   * The identity submits, each for the service open: 0x6E 0 name renames the character (0x6E 3
   * name) and 0x6E 0x10 name its clan, for the leader (0x6E 0x10 0x10 name), a name as at
   * creation and not in use; 0x82 3 1 (count, then slot, name, race, face, hair of every
   * character of the account) moves them all to the nation of those races (0x82 3 1); 0x8D 1
   * race, face, hair (0x8D 1 race face hair class) and 0x89 1 name, face, hair (0x89 0) change
   * the looks within the create rules. Refusals carry 2.
   */
  private void identity(Conn c, int op, int sub, In r) {
    Hero h = c.hero;
    int service = c.at.identity;
    if (op == 0x6E) {
      boolean clan = sub == 0x10;
      byte[] raw = r.bytes(r.u16());
      String name = new String(raw, java.nio.charset.StandardCharsets.ISO_8859_1);
      String shown = new String(raw, java.nio.charset.Charset.forName("windows-1254"));
      boolean ok = service == (clan ? 2 : 1) && !shown.isEmpty() && raw.length <= 20
          && shown.chars().allMatch(Character::isLetterOrDigit) && (!clan || h.clan != 0 && h.fame == 1);
      List<String> used = new ArrayList<>(clan ? clanNames.values() : List.of());
      for (Account a : server.accounts.values()) for (Hero m : a.slots) if (!clan && m != null) used.add(m.name);
      for (String taken : used) ok &= !taken.equalsIgnoreCase(name);
      if (!ok) { c.send((clan ? new Out().u8(0x6E).u8(0x10) : new Out().u8(0x6E)).u8(2).done()); return; }
      if (clan) clanNames.put(h.clan, name);
      else {
        String old = h.name;
        h.name = name;
        if (tags.containsKey(old)) tags.put(name, tags.remove(old));
        for (Account a : server.accounts.values())
          for (Hero m : a.slots) if (m != null) m.friends.replaceAll(f -> f.equalsIgnoreCase(old) ? name : f);
      }
      c.send((clan ? new Out().u8(0x6E).u8(0x10).u8(0x10) : new Out().u8(0x6E).u8(3)).str(name).done());
    } else if (op == 0x82 && sub == 3 && r.u8() == 1) {
      int count = r.u8(), nation = 0;
      int[][] looks = new int[3][];
      long[] hairs = new long[3];
      boolean ok = service == 4;
      for (int i = 0; i < count; i++) {
        int slot = r.u16();
        String name = r.str();
        int race = r.u8(), face = r.u8(), to = race < 10 ? 1 : 2;
        long hair = r.u32();
        Hero m = slot < 3 ? c.account.slots[slot] : null;
        if (nation == 0) nation = to;
        ok &= m != null && looks[slot] == null && m.name.equals(name) && to == nation
            && looks(to, race, to * 100 + m.classId % 100, face, hair);
        if (ok) { looks[slot] = new int[] {race, face}; hairs[slot] = hair; }
      }
      for (int i = 0; i < 3; i++) ok &= (c.account.slots[i] == null) == (looks[i] == null);
      if (ok) {
        c.account.nation = nation;
        for (int i = 0; i < 3; i++) {
          Hero m = c.account.slots[i];
          if (m == null) continue;
          m.nation = nation; m.race = looks[i][0]; m.face = looks[i][1]; m.hair = hairs[i];
          m.classId = nation * 100 + m.classId % 100;
        }
      }
      c.send(new Out().u8(0x82).u8(3).u8(ok ? 1 : 2).done());
    } else if (op == 0x8D && sub == 1) {
      int race = r.u8(), face = r.u8();
      long hair = r.u32();
      boolean ok = service == 5 && race != h.race && looks(h.nation, race, h.classId, face, hair);
      if (ok) { h.race = race; h.face = face; h.hair = hair; }
      Out o = new Out().u8(0x8D).u8(ok ? 1 : 2);
      if (ok) o.u8(race).u8(face).u32(hair).u16(h.classId);
      c.send(o.done());
    } else if (op == 0x89 && sub == 1) {
      String name = r.str1();
      int face = r.u8();
      long hair = r.u32();
      boolean ok = service == 6 && name.equals(h.name) && looks(h.nation, h.race, h.classId, face, hair);
      if (ok) { h.face = face; h.hair = hair; }
      c.send(new Out().u8(0x89).u8(ok ? 0 : 2).done());
    }
  }

  /** The create rules for a look: a race of the nation, a class that race may take, face and hair in range. */
  static boolean looks(int nation, int race, int classId, int face, long hair) {
    int base = nation * 100;
    return (nation == 1 ? race >= 1 && race <= 4 : race >= 11 && race <= 13)
        && classId > base && classId <= base + 4 && (race != 1 && race != 11 || classId == base + 1)
        && (race != 4 || classId != base + 1) && face < (race <= 2 ? 4 : 8) && hair < (race <= 3 ? 4 : race == 4 ? 8 : 7);
  }

  /**
   * 0xE9 0xD1 2: text and colour of the character's tag, for the tag service: 0xE9 0xD1 3 0 with
   * name, text and colour to it and 3 1 to the zone; 5 when another character has that text, else
   * 2 for a refusal.
   */
  private void tag(Conn c, In r) {
    Hero h = c.hero;
    byte[] raw = r.bytes(r.u16());
    String text = new String(raw, java.nio.charset.StandardCharsets.ISO_8859_1);
    int red = r.u8(), green = r.u8(), blue = r.u8();
    boolean taken = false;
    for (Map.Entry<String, String> e : tags.entrySet()) taken |= !e.getKey().equals(h.name) && e.getValue().equalsIgnoreCase(text);
    int result = c.at.identity != 3 || raw.length == 0 || raw.length > 20 ? 2 : taken ? 5 : 3;
    if (result != 3) { c.send(new Out().u8(0xE9).u8(0xD1).u8(result).done()); return; }
    tags.put(h.name, text);
    byte[] record = new Out().str(h.name).str(text).u8(red).u8(green).u8(blue).done();
    c.send(new Out().u8(0xE9).u8(0xD1).u8(3).u8(0).bytes(record).done());
    broadcast(h.zone, new Out().u8(0xE9).u8(0xD1).u8(3).u8(1).bytes(record).done(), c);
  }

  // ---- catalogue used by the stand-in ----

  static final long RESPAWN_MS = 10_000;
  /** id, Noah price, NP price, stacks (1), full durability: catalog.json's prices. */
  static final long[][] ITEMS = {
      {110110001L, 400, 0, 0, 5000}, {120110001L, 900, 0, 0, 6000}, {120210001L, 2500, 0, 0, 7000},
      {170110001L, 1200, 0, 0, 5000}, {181110001L, 1100, 0, 0, 5000}, {190110001L, 1000, 0, 0, 6000},
      {160110001L, 700, 0, 0, 8000}, {201110001L, 300, 0, 0, 4000}, {201210001L, 500, 0, 0, 4000},
      {201310001L, 400, 0, 0, 4000}, {201410001L, 200, 0, 0, 4000}, {201510001L, 200, 0, 0, 4000},
      {310110000L, 1500, 0, 0, 0}, {389010000L, 20, 0, 1, 0}, {389020000L, 20, 0, 1, 0},
      {391010000L, 2, 0, 1, 0}, {379093000L, 3000, 0, 0, 5}, {508110000L, 0, 500, 0, 0},
      {810340000L, 0, 1000, 0, 0}};
  /** NPC prototype, selling group, the items it sells (catalog.json's shops). */
  static final long[][] SHOPS = {
      {14001, 1001, 110110001L, 120110001L, 120210001L, 170110001L, 181110001L, 190110001L, 160110001L},
      {14002, 1002, 201110001L, 201210001L, 201310001L, 201410001L, 201510001L, 310110000L},
      {14003, 1003, 389010000L, 389020000L, 391010000L}, {14006, 249000, 508110000L, 810340000L}};
  /** NPC exchanges: NPC prototype, award, award count, material, material count, Noah. */
  static final long[][] EXCHANGES = {{14003, 389020000L, 2, 389010000L, 5, 10}};
  /** zone, kind (1 monster, 2 NPC), prototype, x, z, hit points: the rows of live/map-spawns.tsv. */
  static final int[][] SPAWNS = {
      {21, 1, 1101, 806, 806, 300}, {21, 1, 1101, 812, 806, 300}, {21, 1, 1102, 840, 770, 800},
      {21, 2, 14001, 790, 812, 5000}, {21, 2, 14002, 786, 812, 5000}, {21, 2, 14003, 782, 812, 5000},
      {21, 2, 14004, 796, 790, 5000}, {21, 2, 14005, 820, 830, 5000}, {21, 2, 14006, 778, 812, 5000},
      {1, 1, 1201, 500, 520, 1500}, {2, 1, 1301, 480, 470, 600}, {21, 2, 14007, 774, 812, 5000},
      {EventZones.BDW_ZONE, 1, EventZones.ALTAR, 520, 520, 800}};
  /** The Registrar, the NPC of the identity services. */
  static final int REGISTRAR = 14007;
  /** Skills whose impact leaves an effect, by skill % 100000 (both nations): its seconds (live/buff-effects.tsv's). */
  static final Map<Long, Integer> EFFECTS = Map.of(1005L, 60, 5005L, 60, 2010L, 30, 7010L, 30, 3003L, 6, 9003L, 6, 4010L, 120, 11010L, 120);
  /** Right exchanges: the item, then the reward and amount pairs that one of it turns into. */
  static final long[][] RIGHT_EXCHANGES = {{389010000L, 389020000L, 1, 391010000L, 10}};
  /** The PvP zone, open to both nations, with its NP rank. */
  static final int PVP_ZONE = 71;
  /** Warps of the Gate Keeper: id, zone, name, arrival point. */
  static final Object[][] WARPS = {
      {1, 21, "Moradon", new int[] {800, 800}}, {2, 1, "Karus Castle", new int[] {500, 500}},
      {3, 2, "El Morad Castle", new int[] {480, 480}}, {4, PVP_ZONE, "Battlefield", new int[] {512, 512}},
      {5, EventZones.BDW_ZONE, "Border Defense War", new int[] {512, 512}}, {6, EventZones.CHAOS_ZONE, "Chaos", new int[] {512, 512}}};
  /** Achievements: id, the deed that counts (see deed), how many earn it, title, bonus title (1): live/achievements.tsv's. */
  static final int[][] ACHIEVEMENTS = {{1001, 1, 1, 1, 0}, {1002, 1, 100, 0, 0}, {1003, 2, 1, 2, 1}, {2001, 3, 1, 0, 0}};
  /** Skill id: MP cost, and 1 when it flies: the mp and flightFx columns of the shipped live/skills.tsv. */
  static final Map<Long, int[]> SKILLS = new java.util.HashMap<>();
  static {
    try {
      for (String line : java.nio.file.Files.readAllLines(java.nio.file.Path.of("src/main/assets/live/skills.tsv"))) {
        String[] f = line.split("\t");
        if (!line.startsWith("#")) SKILLS.put(Long.parseLong(f[0]), new int[] {Integer.parseInt(f[3]), Integer.parseInt(f[14]) > 0 ? 1 : 0});
      }
    } catch (java.io.IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
  }
  /** Cash-shop categories: name, then item id and price pairs (prices in KC). */
  static final Object[][] CASH_SHOP = {
      {"Kostüm", 508110000L, 300, 810340000L, 500}, {"Parşömen", 379093000L, 100}};
}
