/*
 * Stand-in for the game server's event zones, part of GameWorld (see GameServer): Border Defense
 * War (84) and Chaos (85), both behind Moradon's Gate Keeper. A zone's match starts with its first
 * arrival and runs for GameServer.matchSeconds; an arrival gets the time left (0x7B 05). Players
 * there fight each other: in 84 those of the other nation, in 85 everyone else. Each player's kills
 * and deaths are kept by name. In 84 a kill of an other-nation player raises the killer's nation
 * score (0x5F 03), and the Altar of Manes (NPC key 9840) takes only R attacks: who brings it down
 * carries it (0x5F 31), and the carrier's death or departure drops it (0x5F 32 with its countdown,
 * after which it stands again). In 85 the head count (0x5F 10) follows arrivals and departures.
 * The ranking (0x80 02 in 84, 0x80 03 in 85) is computed from the counts; when the time runs out
 * 0x5F 0A names the winner and the next arrival starts a new match. When the result period it
 * announces (GameServer.resultSeconds) runs out, everyone still in the zone goes home to Moradon as
 * the Gate Keeper's warp moves them. It runs under the GameServer lock, its clock on a timer of its
 * own.
 */
package org.bellaza.preview.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bellaza.preview.stubs.GameServer.Conn;
import org.bellaza.preview.stubs.GameServer.Out;
import org.bellaza.preview.stubs.GameWorld.Npc;

final class EventZones {
  static final int BDW_ZONE = 84, CHAOS_ZONE = 85;
  /** The Altar of Manes' NPC key. */
  static final int ALTAR = 9840;
  /** The events' numbers in sign-up and head count (Chaos) and in the finish (2 for Border Defense War). */
  static final int CHAOS = 24, BDW_FINISH = 2;
  static final int MATCH_SECONDS = 1200, ALTAR_SECONDS = 30, RESULT_SECONDS = 60;

  /** A running match: kills and deaths by name, the nations' scores, the altar's carrier and when it stands again (ms, 0 standing or carried). */
  static final class Match {
    final long start = System.currentTimeMillis();
    final Map<String, int[]> counts = new LinkedHashMap<>();
    long karus, elmo, altarAt;
    Conn carrier;
  }

  private final GameServer server;
  private final GameWorld world;
  private final Map<Integer, Match> matches = new HashMap<>();
  /** Zones whose result period runs: when it ends (ms). */
  private final Map<Integer, Long> results = new HashMap<>();
  private final java.util.Timer timer = new java.util.Timer("event-zones", true);

  EventZones(GameServer server, GameWorld world) {
    this.server = server;
    this.world = world;
    timer.schedule(new java.util.TimerTask() {
      @Override public void run() {
        synchronized (server) { tick(); }
      }
    }, 500, 500);
  }

  void close() { timer.cancel(); }

  static boolean zone(int zone) { return zone == BDW_ZONE || zone == CHAOS_ZONE; }

  /** After entry or a warp: the time left, then in 85 the Chaos event and the head count, in 84 the scores and the altar. */
  void arrive(Conn c) {
    int zone = c.hero.zone;
    if (!zone(zone)) return;
    Match m = matches.computeIfAbsent(zone, z -> new Match());
    m.counts.putIfAbsent(c.hero.name, new int[2]);
    c.send(new Out().u8(0x7B).u8(0x05).u16(secondsLeft(m)).done());
    if (zone == CHAOS_ZONE) {
      c.send(new Out().u8(0x5F).u8(0x07).u16(CHAOS).u16(0).done());
      headCount(zone, null);
    } else {
      c.send(scores(m));
      if (m.carrier != null) c.send(carrier(m.carrier));
      else if (m.altarAt > 0) c.send(new Out().u8(0x5F).u8(0x32).u16(altarSeconds(m)).done());
    }
  }

  /** Before a player leaves the zone or the world: the altar drops, the head count follows. */
  void depart(Conn c) {
    Match m = matches.get(c.hero.zone);
    if (m == null) return;
    if (m.carrier == c) drop(m, c.hero.zone);
    if (c.hero.zone == CHAOS_ZONE) headCount(CHAOS_ZONE, c);
  }

  /**
   * A basic attack on a foe in a match, or on the altar while no match runs or it is carried (a
   * miss); false leaves it to GameWorld, whose kill of the altar ends in carry.
   */
  boolean attack(Conn c, int type, int id) {
    int zone = c.hero.zone;
    Match m = matches.get(zone);
    Npc n = world.npc(id, zone);
    Conn p = n == null && m != null ? world.player(id) : null;
    if (n == null ? p == null || !foe(c, p) : n.proto != ALTAR || m != null && m.carrier == null) return false;
    if (p != null && Math.hypot(p.hero.x - c.hero.x, p.hero.z - c.hero.z) <= 12) hurt(c, p, c.hero.attack(), type, m);
    else c.send(new Out().u8(0x08).u8(type).u8(0).u32(c.sid).u32(id).u8(0).done());
    return true;
  }

  /** The altar brought down: who did it carries it (0x5F 31); true ends the kill there (no exp, loot or respawn). */
  boolean carry(Conn c, Npc n) {
    if (n.proto != ALTAR) return false;
    matches.get(n.zone).carrier = c;
    world.broadcast(n.zone, carrier(c), null);
    return true;
  }

  /** A skill's impact: none on the altar, damage on a foe in a match; false leaves it to GameWorld. */
  boolean impact(Conn c, Npc n, int target, int damage) {
    if (n != null) return n.proto == ALTAR;
    Match m = matches.get(c.hero.zone);
    Conn p = m == null ? null : world.player(target);
    if (p == null || !foe(c, p)) return false;
    hurt(c, p, damage, 0, m);
    return true;
  }

  /** 0x80 2 in 84, 0x80 3 in 85: the players there by points (kills), in 85 with their deaths; no exp reward here. */
  void ranking(Conn c, int sub) {
    int zone = c.hero.zone;
    Match m = matches.get(zone);
    if (m == null || sub != (zone == BDW_ZONE ? 2 : 3)) return;
    List<Conn> here = world.players(zone);
    here.sort((a, b) -> kills(m, b) != kills(m, a) ? kills(m, b) - kills(m, a) : deaths(m, a) - deaths(m, b));
    Out o = new Out().u8(0x80).u8(sub);
    if (zone == BDW_ZONE) {
      for (int nation = 1; nation <= 2; nation++) {
        List<Conn> side = new ArrayList<>();
        for (Conn p : here) if (p.hero.nation == nation && side.size() < 8) side.add(p);
        o.u16(side.size());
        for (Conn p : side) {
          o.str(p.hero.name).u8(nation).u16(0).u16(0).str(world.clanNames.getOrDefault(p.hero.clan, "")).u32(kills(m, p));
        }
      }
    } else {
      List<Conn> top = here.subList(0, Math.min(32, here.size()));
      o.u8(top.size());
      for (Conn p : top) o.str(p.hero.name).u16(kills(m, p)).u16(deaths(m, p));
    }
    c.send(o.u32(0).u32(0).done());
  }

  private static boolean foe(Conn c, Conn p) {
    return p != c && p.hero.zone == c.hero.zone && p.hero.hp > 0
        && (c.hero.zone == CHAOS_ZONE || p.hero.nation != c.hero.nation);
  }

  private static int kills(Match m, Conn p) { return m.counts.getOrDefault(p.hero.name, new int[2])[0]; }

  private static int deaths(Match m, Conn p) { return m.counts.getOrDefault(p.hero.name, new int[2])[1]; }

  /** Damage to a player: 0x08 for a basic attack (type > 0), the victim's HP (0x17), the attacker's target frame; at 0 a death. */
  private void hurt(Conn c, Conn p, int damage, int type, Match m) {
    int zone = c.hero.zone;
    p.hero.hp = Math.max(0, p.hero.hp - damage);
    if (type > 0) {
      world.broadcast(zone, new Out().u8(0x08).u8(type).u8(p.hero.hp == 0 ? 2 : 1).u32(c.sid).u32(p.sid).u8(0).done(), null);
    }
    p.send(new Out().u8(0x17).u16(p.hero.maxHp()).u16(p.hero.hp).u32(c.sid).done());
    c.send(GameWorld.health(p.sid, p.hero.maxHp(), p.hero.hp));
    if (p.hero.hp > 0) return;
    world.broadcast(zone, new Out().u8(0x11).u32(p.sid).done(), null);
    m.counts.computeIfAbsent(c.hero.name, k -> new int[2])[0]++;
    m.counts.computeIfAbsent(p.hero.name, k -> new int[2])[1]++;
    if (zone == BDW_ZONE && p.hero.nation != c.hero.nation) {
      if (c.hero.nation == 1) m.karus++; else m.elmo++;
      world.broadcast(zone, scores(m), null);
    }
    if (m.carrier == p) drop(m, zone);
  }

  /** The carrier is gone: the altar lies for its countdown (0x5F 32), then stands again. */
  private void drop(Match m, int zone) {
    m.carrier = null;
    m.altarAt = System.currentTimeMillis() + ALTAR_SECONDS * 1000L;
    world.broadcast(zone, new Out().u8(0x5F).u8(0x32).u16(ALTAR_SECONDS).done(), null);
  }

  /** Ends the matches whose time ran out, raises the altar whose countdown ran out and sends home who stays past the results. */
  private void tick() {
    long now = System.currentTimeMillis();
    results.entrySet().removeIf(e -> {
      if (now < e.getValue()) return false;
      for (Conn p : world.players(e.getKey())) world.moveTo(p, 21, 800, 800);
      return true;
    });
    for (java.util.Iterator<Map.Entry<Integer, Match>> it = matches.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<Integer, Match> entry = it.next();
      int zone = entry.getKey();
      Match m = entry.getValue();
      boolean over = now >= m.start + server.matchSeconds * 1000L;
      if (zone == BDW_ZONE && (over || m.altarAt > 0 && now >= m.altarAt)) raiseAltar(m);
      if (!over) continue;
      int id = zone == BDW_ZONE ? BDW_FINISH : CHAOS;
      world.broadcast(zone, new Out().u8(0x5F).u8(0x0A).u16(id).u8(winner(zone, m)).u32(server.resultSeconds).done(), null);
      results.put(zone, now + server.resultSeconds * 1000L);
      it.remove();
    }
  }

  private void raiseAltar(Match m) {
    m.altarAt = 0;
    m.carrier = null;
    for (Npc n : world.npcs(BDW_ZONE)) {
      if (n.proto != ALTAR || n.hp > 0) continue;
      n.hp = n.maxHp;
      world.broadcast(BDW_ZONE, new Out().u8(0x0A).u16(1).u32(n.id).bytes(GameWorld.npcRecord(n)).done(), null);
    }
  }

  /** 84: the nation with the higher score; 85: the nation of the player with most kills (fewest deaths on a tie); 0 none. */
  private int winner(int zone, Match m) {
    if (zone == BDW_ZONE) return m.karus > m.elmo ? 1 : m.elmo > m.karus ? 2 : 0;
    Conn best = null;
    for (Conn p : world.players(zone)) {
      if (kills(m, p) > 0 && (best == null || kills(m, p) > kills(m, best)
          || kills(m, p) == kills(m, best) && deaths(m, p) < deaths(m, best))) best = p;
    }
    return best == null ? 0 : best.hero.nation;
  }

  private void headCount(int zone, Conn leaving) {
    List<Conn> here = world.players(zone);
    here.remove(leaving);
    byte[] count = new Out().u8(0x5F).u8(0x10).u16(CHAOS).u16(here.size()).done();
    for (Conn p : here) p.send(count);
  }

  private int secondsLeft(Match m) {
    return (int) Math.max(0, (m.start + server.matchSeconds * 1000L - System.currentTimeMillis() + 999) / 1000);
  }

  private static int altarSeconds(Match m) {
    return (int) Math.max(0, (m.altarAt - System.currentTimeMillis() + 999) / 1000);
  }

  private static byte[] scores(Match m) { return new Out().u8(0x5F).u8(0x03).u32(m.karus).u32(m.elmo).done(); }

  private static byte[] carrier(Conn c) { return new Out().u8(0x5F).u8(0x31).str1(c.hero.name).u8(c.hero.nation).done(); }
}
