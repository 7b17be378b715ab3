package org.bellaza.preview;

import static org.bellaza.preview.GameClient.until;
import static org.bellaza.preview.GameClient.walk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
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
 * The world's jobs through WorldSession and its state classes against the game-server stand-in:
 * each test enters Moradon (zone 21, at 800, 800) as a fresh level-1 warrior with 10,000 Noah,
 * the class weapon in bag slot 14 and ten HP potions in slot 15, and waits on the snapshots.
 */
public final class ServerWorldTest {
    private static final int RAT = 10001, OTHER_RAT = 10002, POTION_MERCHANT = 10006, SKILL = 101001, FIRE_BOLT = 103003;
    private static final long SWORD = 120110001L, POTION = 389010000L, MP_POTION = 389020000L, ARROW = 391010000L;
    /** The Gate Keeper (GameWorld's NPC id) and the PvP zone behind it. */
    private static final int GATE_KEEPER = 10008, PVP_ZONE = 71;
    private GameServer server;
    private GameClient client;
    private WorldSession me;
    private ItemCatalog items;

    @Before public void enter() throws IOException {
        server = new GameServer(0, 0, 0).start();
        client = new GameClient(server);
        me = client.enter("ali", "Kaan");
        items = new ItemCatalog(path -> new FileInputStream("src/main/assets/" + path));
    }

    @After public void stop() throws IOException { me.close(); server.close(); }

    private static double now() { return WorldCombat.time(); }

    /** Polls until a combat event matches; earlier events are used up. */
    private static int[] event(WorldSession session, Predicate<int[]> match) throws IOException {
        int[][] found = {null};
        until(session, s -> {
            for (int[] e; found[0] == null && (e = session.combatEvent()) != null; ) if (match.test(e)) found[0] = e;
            return found[0] != null;
        });
        return found[0];
    }

    /** The NPC's alive flag in the snapshot (1 alive, 0 dead), or -1 when not in view. */
    private static int alive(WorldSession.Snapshot s, int id) {
        for (int k = 0; k < s.npcs.length; k += 8) if ((int) s.npcs[k] == id) return (int) s.npcs[k + 5];
        return -1;
    }

    private void kill(int npc) throws IOException {
        for (int hits = 0; hits < 2; hits++) me.sendCombat(CombatWire.attack(npc, 110, 20));
        until(me, s -> alive(s, npc) == 0);
    }

    @Test public void worldEntryGivesTheFirstSnapshotThenTheNpcsInView() throws IOException {
        WorldSession.Snapshot first = me.state();
        assertEquals(Arrays.asList("Kaan", 21, 1, 1, 5, 10_000L), Arrays.asList(
                first.name, first.zone, first.nation, first.level, first.points, first.gold));
        assertEquals(800f, first.x, 0f);
        assertEquals(SWORD, first.items[14].id);
        WorldSession.Snapshot seen = until(me, s -> s.npcs.length == 10 * 8);
        assertEquals(1, alive(seen, RAT));
        // The mobile identity step is blank in the client: it fails before sending anything.
        assertEquals("", assertThrows(IOException.class,
                () -> me.registerMobileIdentity("0123456789abcdef0123456789abcdef01234567", 122)).getMessage());
        assertTrue(server.online("ali"));
    }

    @Test public void movementIsEchoedAndKeptByTheServer() throws IOException {
        me.sendMovement(new float[] {803, 804, 0, 4.5f, 1, me.state().positionRevision});
        WorldSession.Snapshot moved = until(me, s -> s.movementReplies == 1);
        assertEquals(803f, moved.x, 0f);
        assertEquals(804f, moved.z, 0f);
        assertEquals(803f, server.hero("Kaan").x, 0f);
    }

    private static boolean logged(WorldSession session, int channel, String text) {
        return session.uiState.log.lines.stream().anyMatch(line -> line.channel == channel && line.text.equals(text));
    }

    @Test public void chatAndNoticesComeBackFromTheZone() throws IOException {
        me.uiState.log.send(1, "Selam dünya", me::sendCombat, now());
        until(me, s -> logged(me, 1, "Kaan: Selam dünya"));
        me.uiState.log.send(1, "/notice Duyuru", me::sendCombat, now() + 1);
        me.uiState.log.send(1, "/noticeall Herkese", me::sendCombat, now() + 2);
        until(me, s -> logged(me, 7, "Kaan: Duyuru") && logged(me, 17, "Kaan: Herkese"));
        assertEquals("Herkese", me.uiState.log.topText(now()));
    }

    @Test public void targetStatusOfAnNpcAndTheEffectsOnAMonster() throws IOException {
        me.sendCombat(CombatWire.target(POTION_MERCHANT));
        int[] npc = event(me, e -> e[0] == 34 && e[1] == POTION_MERCHANT);
        assertTrue(npc[3] > 0 && npc[3] == npc[2]);
        // The effect list that follows the status makes the NPC's frame ready at once.
        until(me, s -> me.inspection.actors.containsKey(POTION_MERCHANT)
                && me.inspection.actors.get(POTION_MERCHANT).ready < Double.POSITIVE_INFINITY);
        assertEquals(2, me.inspection.actors.get(POTION_MERCHANT).type);
        me.sendCombat(CombatWire.magic(FIRE_BOLT, 3, me.state().socketId, OTHER_RAT, 800, 0, 800));
        me.sendCombat(CombatWire.target(OTHER_RAT));
        until(me, s -> me.inspection.actors.containsKey(OTHER_RAT)
                && me.inspection.actors.get(OTHER_RAT).effects.stream().anyMatch(e -> e.id == FIRE_BOLT));
    }

    @Test public void targetAndBasicAttacksKillAMonster() throws IOException {
        me.sendCombat(CombatWire.target(RAT));
        int[] health = event(me, e -> e[0] == 34 && e[1] == RAT);
        assertArrayEquals(new int[] {300, 300}, new int[] {health[2], health[3]});
        int attack = me.state().attack;
        me.sendCombat(CombatWire.attack(RAT, 110, 20));
        assertEquals(1, event(me, e -> e[0] == 8)[3]);
        assertEquals(300 - attack, event(me, e -> e[0] == 34)[3]);
        me.sendCombat(CombatWire.attack(RAT, 110, 20));
        assertEquals(2, event(me, e -> e[0] == 8)[3]);
        WorldSession.Snapshot after = until(me, s -> alive(s, RAT) == 0 && s.exp == 60);
        assertEquals(after.exp, server.hero("Kaan").exp);
    }

    @Test public void skillCastHitsAndAFailedImpactComesBack() throws IOException {
        WorldSession.Snapshot s = me.state();
        me.sendCombat(CombatWire.magic(SKILL, 1, s.socketId, OTHER_RAT, 800, 0, 800));
        assertEquals(OTHER_RAT, event(me, e -> e[0] == 49 && e[1] == 1)[4]);
        me.sendCombat(CombatWire.magic(SKILL, 3, s.socketId, OTHER_RAT, 800, 0, 800));
        assertEquals(0, event(me, e -> e[0] == 49 && e[1] == 3)[8]);
        assertEquals(300 - s.attack * 3 / 2, event(me, e -> e[0] == 34 && e[1] == OTHER_RAT)[3]);
        me.sendCombat(CombatWire.magic(SKILL, 3, s.socketId, 10010, 0, 0, 0)); // a monster of another zone
        assertEquals(-103, event(me, e -> e[0] == 49 && e[1] == 4)[8]);
    }

    @Test public void lootOfAKilledMonsterIsCollected() throws IOException {
        walk(me, 805, 805);
        kill(RAT);
        until(me, s -> !me.uiState.loot.view().isEmpty());
        long bundle = me.uiState.loot.view().get(0).id;
        me.commerceOperation((s, state) -> state.loot.open(bundle, false, s, now()));
        until(me, s -> me.uiState.loot.current.items != null);
        me.commerceOperation((s, state) -> state.loot.collect());
        WorldSession.Snapshot looted = until(me, s -> s.gold == 10_060 && s.items[15].count == 11);
        assertEquals(looted.gold, server.hero("Kaan").gold);
        assertEquals(11, server.hero("Kaan").count(15));
    }

    @Test public void npcShopSellsItsItemsRefusesOthersAndBuysFromTheBag() throws IOException {
        walk(me, 785, 808);
        me.npcOperation((s, state) -> state.npc.open(POTION_MERCHANT, now()));
        until(me, s -> me.uiState.npc.mode == NpcServiceState.SHOP);
        me.npcOperation((s, state) -> state.npc.buy(s, POTION, 5, 18, now()));
        until(me, s -> s.gold == 10_000 - 5 * 18 && s.items[15].count == 15);
        assertEquals(15, server.hero("Kaan").count(15));
        me.npcOperation((s, state) -> state.npc.buy(s, SWORD, 1, 900, now()));
        until(me, s -> !me.uiState.npc.busy());
        assertEquals("NPC işlemi reddedildi (4): " + InfoMessages.tradeError(4), me.uiState.npc.notice);
        assertEquals(10_000 - 5 * 18, server.hero("Kaan").gold);
        long weight = me.state().weight;
        me.npcOperation((s, state) -> state.npc.sell(s, 14, 1, now()));
        until(me, s -> s.items[14].id == 0 && s.weight == weight - 10);
    }

    @Test public void rightExchangeQuotesAndTurnsAPotionIntoArrows() throws IOException {
        RightExchange exchange = me.uiState.exchange;
        until(me, s -> exchange.exchangeable.contains(POTION));
        me.uiState.rightView(me.state(), 15, POTION, 10, now());
        until(me, s -> exchange.viewed == POTION);
        assertEquals(Arrays.asList(MP_POTION, ARROW), Arrays.asList(exchange.rewards.get(0).id, exchange.rewards.get(1).id));
        me.uiState.rightExchange(me.state(), 15, POTION, 1, ARROW, now());
        WorldSession.Snapshot after = until(me, s -> !exchange.pending && s.items[18].id == ARROW);
        assertEquals(Arrays.asList(9, 10), Arrays.asList(after.items[15].count, after.items[18].count));
        assertEquals(10, server.hero("Kaan").count(18));
    }

    @Test public void itemMoveIsConfirmedByTheServer() throws IOException {
        me.uiState.move(me.state(), 14, 20, items);
        WorldSession.Snapshot moved = until(me, s -> s.items[20].id == SWORD && me.uiState.move == null);
        assertEquals(0, moved.items[14].id);
        assertEquals(SWORD, server.hero("Kaan").item(20));
    }

    @Test public void statPointRaisesTheStatAndTenAreRefused() throws IOException {
        me.uiState.stat(me.state(), 0, 10);
        assertEquals("Bu miktarda stat puanı verilemiyor", me.uiState.notice);
        me.uiState.stat(me.state(), 0, 1);
        WorldSession.Snapshot raised = until(me, s -> s.stats[0] == 76);
        assertEquals(4, raised.points);
        assertEquals(76, server.hero("Kaan").stats[0]);
    }

    @Test public void partyInviteIsAnsweredAndBothAreMembers() throws IOException {
        try (WorldSession zed = client.enter("veli", "Zed")) {
            me.partyInvite("Nobody");
            until(me, s -> me.uiState.notice.equals("Nobody bulunamadı"));
            me.partyInvite("Zed");
            int leader = me.state().socketId;
            until(zed, s -> s.partyState.inviterId == leader);
            zed.partyPermit(true);
            until(zed, s -> s.party.length == 2);
            assertEquals(leader, until(me, s -> s.party.length == 2).partyState.leader);
        }
    }

    @Test public void tradeRequestIsAgreedByTheOtherPlayer() throws IOException {
        try (WorldSession zed = client.enter("veli", "Zed")) {
            int kaan = me.state().socketId, other = zed.state().socketId;
            until(me, s -> TradeState.player(s, other) != null);
            until(zed, s -> TradeState.player(s, kaan) != null);
            me.commerceOperation((s, state) -> state.trade.request(s, other, now()));
            until(zed, s -> zed.uiState.trade.phase == TradeState.OFFERED);
            zed.commerceOperation((s, state) -> state.trade.request(s, kaan, now()));
            until(me, s -> me.uiState.trade.phase == TradeState.OPEN);
            assertEquals(TradeState.OPEN, zed.uiState.trade.phase);
        }
    }

    @Test public void merchantStallIsPreviewedAndSellsToAVisitorWhoCameLater() throws IOException {
        MerchantState stall = me.uiState.merchant;
        int kaan = me.state().socketId;
        me.commerceOperation((s, state) -> state.merchant.open(s, 0, now()));
        until(me, s -> stall.phase == MerchantState.PREPARE);
        me.commerceOperation((s, state) -> state.merchant.add(s, 15, 0, 5, 30, false, s.inventoryRevision, items, now()));
        until(me, s -> stall.entries[0].item.id == POTION);
        me.commerceOperation((s, state) -> state.merchant.publish(s, "Iksir", stall.revision, now()));
        until(me, s -> stall.phase == MerchantState.LIVE);
        try (WorldSession zed = client.enter("veli", "Zed")) {
            MerchantState visit = zed.uiState.merchant;
            until(zed, s -> visit.stalls.containsKey(kaan) && visit.stalls.get(kaan).priceKnown[0]);
            assertEquals(Arrays.asList(POTION, 30L), Arrays.asList(visit.stalls.get(kaan).items[0], visit.stalls.get(kaan).prices[0]));
            zed.commerceOperation((s, state) -> state.merchant.look(s, kaan, now()));
            until(zed, s -> visit.phase == MerchantState.SHOP);
            zed.commerceOperation((s, state) -> state.merchant.transact(s, 0, 2, visit.revision, s.inventoryRevision, items, now()));
            until(zed, s -> s.items[15].count == 12 && s.gold == 10_000 - 60);
            until(me, s -> s.gold == 10_000 + 60 && s.items[15].count == 8);
            assertEquals(8, server.hero("Kaan").count(15));
        }
    }

    private static CharacterState.Member member(WorldSession session, String name) {
        for (CharacterState.Member m : session.uiState.character.members) if (m.name.equals(name)) return m;
        return null;
    }

    private WorldSession enter(String account) throws IOException {
        WorldSession session = client.connect(account, null);
        session.enter(0, text -> {});
        return session;
    }

    @Test public void clanMembersHearWhoComesAndGoesAndWhoIsRemoved() throws IOException {
        client.character("veli", "Zed");
        client.character("deniz", "Ece");
        server.hero("Zed").clan = server.hero("Ece").clan = 1;
        server.hero("Zed").fame = 1;
        server.hero("Ece").fame = 5;
        try (WorldSession zed = enter("veli")) {
            zed.characterAction(CharacterState.CLAN_LIST, "", 0);
            until(zed, s -> member(zed, "Ece") != null);
            assertEquals(0, member(zed, "Ece").online);
            enter("deniz").close();
            until(zed, s -> member(zed, "Ece").online == 1);
            until(zed, s -> member(zed, "Ece").online == 0);
            try (WorldSession ece = enter("deniz")) {
                int id = ece.state().socketId;
                until(zed, s -> TradeState.player(s, id) != null);
                zed.characterAction(CharacterState.CLAN_KICK, "Ece", 0);
                until(zed, s -> TradeState.player(s, id).clan.id == 0);
                assertEquals(0, server.hero("Ece").clan);
            }
        }
    }

    @Test public void cashShopHasNothingPaidSoABuyIsRefused() throws IOException {
        me.uiState.store.open(now());
        until(me, s -> me.uiState.store.loaded && me.uiState.store.balanceKnown && me.uiState.store.categoriesKnown);
        long product = me.uiState.store.products.keySet().iterator().next();
        me.uiState.storeBuy(me.state(), product, 1, now());
        assertEquals("Yetersiz KC", me.uiState.store.notice);
        assertEquals(0, me.uiState.store.pending);
        assertEquals(0, server.hero("Kaan").item(18));
    }

    private static boolean clockShown(WorldSession.Snapshot s) {
        return s.rightTop.rows.get(0).message.startsWith("Sunucu saati: ");
    }

    @Test public void entryBringsTheServerClockAndPremiumsAndAPremiumIsSwitched() throws IOException {
        WorldSession.Snapshot s = until(me, ServerWorldTest::clockShown);
        assertEquals(Arrays.asList("1/720", "3/168"), s.rightTop.premiums.stream().map(p -> p.type + "/" + p.hours).toList());
        assertEquals(1, s.rightTop.active);
        assertTrue(me.rightTop.choose(3, me::sendCombat, now()));
        until(me, x -> x.rightTop.active == 3 && x.rightTop.premiumMessage.equals("Premium değiştirildi"));
    }

    @Test public void theGateLeadsToThePvpZoneWhoseNpRankListsThePlayersThere() throws IOException {
        walk(me, 818, 828);
        me.openGate(GATE_KEEPER);
        until(me, s -> me.zoneTransfer.warps.stream().anyMatch(w -> w.id == 4 && w.zone == PVP_ZONE));
        me.selectGate(4);
        until(me, s -> s.zone == PVP_ZONE);
        // The client's zone-load acknowledgement is blank, so the zone is played from the next entry.
        me.close();
        GameClient.await(() -> !server.online("ali"));
        server.hero("Kaan").loyalty = 300;
        client.character("veli", "Zed");
        server.hero("Zed").zone = PVP_ZONE;
        server.hero("Zed").loyalty = 500;
        try (WorldSession zed = client.connect("veli", null)) {
            zed.enter(0, text -> {});
            me = client.connect("ali", null);
            me.enter(0, text -> {});
            until(me, s -> s.zone == PVP_ZONE && clockShown(s));
            assertTrue(me.uiState.zoneRank.request(now()));
            until(me, s -> me.uiState.zoneRank.snapshot() != null);
            ZoneRankState.Data rank = me.uiState.zoneRank.snapshot();
            assertEquals(Arrays.asList("Zed 500", "Kaan 300"), rank.karus.stream().map(r -> r.name + " " + r.np).toList());
            assertEquals(Arrays.asList(0, 2, 300L), Arrays.asList(rank.elmo.size(), rank.myRank, rank.myNp));
        }
    }

    @Test public void aKillEarnsATitleThatIsChosenAndRemoved() throws IOException {
        AchievementState titles = me.uiState.achievements;
        try (java.io.Reader tsv = new java.io.InputStreamReader(
                new FileInputStream("src/main/assets/live/achievements.tsv"), java.nio.charset.StandardCharsets.UTF_8)) {
            titles.load(tsv);
        }
        walk(me, 805, 805);
        kill(RAT);
        until(me, s -> titles.earned(1001));
        titles.scan();
        titles.pump(now());
        until(me, s -> !titles.scanning);
        AchievementState.Progress hunter = titles.progress.get(1002);
        assertEquals(Arrays.asList(1, 1L, false), Arrays.asList(hunter.status, hunter.count, titles.earned(1003)));
        assertTrue(titles.select(0x10, 1001, now()));
        until(me, s -> s.coverTitle == 1 && titles.notice.equals("Unvan seçildi."));
        assertTrue(titles.select(0x12, 0, now()));
        until(me, s -> s.coverTitle == 0 && titles.notice.equals("Unvan kaldırıldı."));
    }
}
