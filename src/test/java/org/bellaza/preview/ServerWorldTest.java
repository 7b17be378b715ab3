package org.bellaza.preview;

import static org.bellaza.preview.GameClient.until;
import static org.bellaza.preview.GameClient.walk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.Predicate;
import org.bellaza.preview.stubs.GameServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The world's jobs that no screen test takes, through WorldSession and its state classes against
 * the game-server stand-in:
 * each test enters Moradon (zone 21, at 800, 800) as a fresh level-1 warrior with 10,000 Noah,
 * the class weapon in bag slot 14 and ten HP potions in slot 15, and waits on the snapshots.
 */
public final class ServerWorldTest {
    private static final int RAT = 10001, OTHER_RAT = 10002, POTION_MERCHANT = 10006, FIRE_BOLT = 103003;
    private static final long POTION = 389010000L, MP_POTION = 389020000L, ARROW = 391010000L;
    /** The Gate Keeper (GameWorld's NPC id) and the PvP zone behind it. */
    private static final int GATE_KEEPER = 10008, PVP_ZONE = 71;
    private GameServer server;
    private GameClient client;
    private WorldSession me;

    @Before public void enter() throws IOException {
        // The constructor arguments are passed as they stand; start() returns the running server.
        server = new GameServer(0, 0, 0).start();
        client = new GameClient(server);
        me = client.enter("ali", "Kaan");
    }

    /**
     * me may be replaced by the gate test, so the session closed here is the latest one.
     */
    @After public void stop() throws IOException { me.close(); server.close(); }

    /**
     * The same clock WorldCombat uses, passed as now to the UI state calls.
     */
    private static double now() { return WorldCombat.time(); }

    /** Polls until a combat event matches; earlier events are used up. */
    private static int[] event(WorldSession session, Predicate<int[]> match) throws IOException {
        // A one-element array lets the lambda set the result.
        int[][] found = {null};
        until(session, s -> {
            // Drains combatEvent until a match is found or the queue is empty; events that do not
            // match are used up and lost.
            for (int[] e; found[0] == null && (e = session.combatEvent()) != null; ) if (match.test(e)) found[0] = e;
            return found[0] != null;
        });
        return found[0];
    }

    /** The NPC's alive flag in the snapshot (1 alive, 0 dead), or -1 when not in view. */
    private static int alive(WorldSession.Snapshot s, int id) {
        // npcs is a flat array of 8 values per NPC, id at k and the alive flag at k + 5.
        for (int k = 0; k < s.npcs.length; k += 8) if ((int) s.npcs[k] == id) return (int) s.npcs[k + 5];
        return -1;
    }

    private void kill(int npc) throws IOException {
        // Two attacks, with 110 and 20 as the other arguments, are sent before waiting for the
        // flag to reach 0.
        for (int hits = 0; hits < 2; hits++) me.sendCombat(CombatWire.attack(npc, 110, 20));
        until(me, s -> alive(s, npc) == 0);
    }

    @Test public void targetStatusOfAnNpcAndTheEffectsOnAMonster() throws IOException {
        me.sendCombat(CombatWire.target(POTION_MERCHANT));
        // Targeting the merchant returns an event of kind 34 with the NPC's id; values 2 and 3
        // must be equal and above 0.
        int[] npc = event(me, e -> e[0] == 34 && e[1] == POTION_MERCHANT);
        assertTrue(npc[3] > 0 && npc[3] == npc[2]);
        // The effect list that follows the status makes the NPC's frame ready at once.
        until(me, s -> me.inspection.actors.containsKey(POTION_MERCHANT)
                && me.inspection.actors.get(POTION_MERCHANT).ready < Double.POSITIVE_INFINITY);
        // The merchant's inspection entry has type 2.
        assertEquals(2, me.inspection.actors.get(POTION_MERCHANT).type);
        // Fire Bolt is cast from the player's own socket id at OTHER_RAT at (800, 0, 800);
        // targeting it then brings its effects, which must include FIRE_BOLT.
        me.sendCombat(CombatWire.magic(FIRE_BOLT, 3, me.state().socketId, OTHER_RAT, 800, 0, 800));
        me.sendCombat(CombatWire.target(OTHER_RAT));
        until(me, s -> me.inspection.actors.containsKey(OTHER_RAT)
                && me.inspection.actors.get(OTHER_RAT).effects.stream().anyMatch(e -> e.id == FIRE_BOLT));
    }

    @Test public void rightExchangeQuotesAndTurnsAPotionIntoArrows() throws IOException {
        RightExchange exchange = me.uiState.exchange;
        // Waits until the potion is exchangeable, then views 10 potions from slot 15.
        until(me, s -> exchange.exchangeable.contains(POTION));
        me.uiState.rightView(me.state(), 15, POTION, 10, now());
        until(me, s -> exchange.viewed == POTION);
        // The rewards come in the order MP potion, then arrows.
        assertEquals(Arrays.asList(MP_POTION, ARROW), Arrays.asList(exchange.rewards.get(0).id, exchange.rewards.get(1).id));
        // Trading 1 potion for arrows leaves 9 potions in slot 15 and puts 10 arrows in slot 18,
        // and the server's hero holds those 10.
        me.uiState.rightExchange(me.state(), 15, POTION, 1, ARROW, now());
        WorldSession.Snapshot after = until(me, s -> !exchange.pending && s.items[18].id == ARROW);
        assertEquals(Arrays.asList(9, 10), Arrays.asList(after.items[15].count, after.items[18].count));
        assertEquals(10, server.hero("Kaan").count(18));
    }

    private static CharacterState.Member member(WorldSession session, String name) {
        // Linear scan of the clan members by exact name; null when absent.
        for (CharacterState.Member m : session.uiState.character.members) if (m.name.equals(name)) return m;
        return null;
    }

    private WorldSession enter(String account) throws IOException {
        // Connects with null and enters with 0, ignoring the text callback.
        WorldSession session = client.connect(account, null);
        session.enter(0, text -> {});
        return session;
    }

    @Test public void clanMembersHearWhoComesAndGoesAndWhoIsRemoved() throws IOException {
        client.character("veli", "Zed");
        client.character("deniz", "Ece");
        // Both heroes are put in clan 1 on the server with fame 1 and 5 before either enters.
        server.hero("Zed").clan = server.hero("Ece").clan = 1;
        server.hero("Zed").fame = 1;
        server.hero("Ece").fame = 5;
        try (WorldSession zed = enter("veli")) {
            // The clan list shows Ece offline until her account enters.
            zed.characterAction(CharacterState.CLAN_LIST, "", 0);
            until(zed, s -> member(zed, "Ece") != null);
            assertEquals(0, member(zed, "Ece").online);
            // Ece entering and leaving must show in Zed's list as online 1, then 0.
            enter("deniz").close();
            until(zed, s -> member(zed, "Ece").online == 1);
            until(zed, s -> member(zed, "Ece").online == 0);
            try (WorldSession ece = enter("deniz")) {
                // Ece's socket id is how Zed finds her among the players in view.
                int id = ece.state().socketId;
                until(zed, s -> TradeState.player(s, id) != null);
                // The kick sets her clan id to 0 both in Zed's view and on the server.
                zed.characterAction(CharacterState.CLAN_KICK, "Ece", 0);
                until(zed, s -> TradeState.player(s, id).clan.id == 0);
                assertEquals(0, server.hero("Ece").clan);
            }
        }
    }

    private static boolean clockShown(WorldSession.Snapshot s) {
        // The first top-right row starts with this prefix once the entry data has arrived.
        return s.rightTop.rows.get(0).message.startsWith("Sunucu saati: ");
    }

    @Test public void entryBringsTheServerClockAndPremiumsAndAPremiumIsSwitched() throws IOException {
        WorldSession.Snapshot s = until(me, ServerWorldTest::clockShown);
        // The hero has premium type 1 with 720 hours and type 3 with 168, and 1 is active;
        // choose(3) sends through sendCombat, returns true and is confirmed with a message.
        assertEquals(Arrays.asList("1/720", "3/168"), s.rightTop.premiums.stream().map(p -> p.type + "/" + p.hours).toList());
        assertEquals(1, s.rightTop.active);
        assertTrue(me.rightTop.choose(3, me::sendCombat, now()));
        until(me, x -> x.rightTop.active == 3 && x.rightTop.premiumMessage.equals("Premium değiştirildi"));
    }

    @Test public void theGateLeadsToThePvpZoneWhoseNpRankListsThePlayersThere() throws IOException {
        // Walks to (818, 828) before opening the keeper's gate.
        walk(me, 818, 828);
        me.openGate(GATE_KEEPER);
        // Waits for a warp with id 4 into the PvP zone.
        until(me, s -> me.zoneTransfer.warps.stream().anyMatch(w -> w.id == 4 && w.zone == PVP_ZONE));
        me.selectGate(4);
        until(me, s -> s.zone == PVP_ZONE);
        // The client's zone-load acknowledgement is blank, so the zone is played from the next entry.
        me.close();
        // Waits until the server shows "ali" offline before entering again.
        GameClient.await(() -> !server.online("ali"));
        // Loyalty is set on the server, and Zed placed in the PvP zone, before either hero enters.
        server.hero("Kaan").loyalty = 300;
        client.character("veli", "Zed");
        server.hero("Zed").zone = PVP_ZONE;
        server.hero("Zed").loyalty = 500;
        try (WorldSession zed = client.connect("veli", null)) {
            zed.enter(0, text -> {});
            me = client.connect("ali", null);
            me.enter(0, text -> {});
            // Waits until the session is in the PvP zone and the clock row shows that entry has
            // finished.
            until(me, s -> s.zone == PVP_ZONE && clockShown(s));
            assertTrue(me.uiState.zoneRank.request(now()));
            until(me, s -> me.uiState.zoneRank.snapshot() != null);
            ZoneRankState.Data rank = me.uiState.zoneRank.snapshot();
            // The karus list has Zed with 500 ahead of Kaan with 300; elmo is empty, and my rank
            // is 2 with 300 NP.
            assertEquals(Arrays.asList("Zed 500", "Kaan 300"), rank.karus.stream().map(r -> r.name + " " + r.np).toList());
            assertEquals(Arrays.asList(0, 2, 300L), Arrays.asList(rank.elmo.size(), rank.myRank, rank.myNp));
        }
    }

    @Test public void aKillEarnsATitleThatIsChosenAndRemoved() throws IOException {
        AchievementState titles = me.uiState.achievements;
        // The achievement table is read from the project's live assets by a path relative to the
        // working directory.
        try (java.io.Reader tsv = new java.io.InputStreamReader(
                new FileInputStream("src/main/assets/live/achievements.tsv"), java.nio.charset.StandardCharsets.UTF_8)) {
            titles.load(tsv);
        }
        // Walks to (805, 805), kills the rat and waits for title 1001 to be earned.
        walk(me, 805, 805);
        kill(RAT);
        until(me, s -> titles.earned(1001));
        // scan then pump starts the progress query; the wait ends when scanning turns false.
        titles.scan();
        titles.pump(now());
        until(me, s -> !titles.scanning);
        AchievementState.Progress hunter = titles.progress.get(1002);
        // Title 1002 has status 1 with count 1, and 1003 is not earned.
        assertEquals(Arrays.asList(1, 1L, false), Arrays.asList(hunter.status, hunter.count, titles.earned(1003)));
        // Selecting with 0x10 and 1001 sets the cover title to 1; 0x12 with 0 sets it back to 0,
        // each with its notice.
        assertTrue(titles.select(0x10, 1001, now()));
        until(me, s -> s.coverTitle == 1 && titles.notice.equals("Unvan seçildi."));
        assertTrue(titles.select(0x12, 0, now()));
        until(me, s -> s.coverTitle == 0 && titles.notice.equals("Unvan kaldırıldı."));
    }
}
