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
    private static final int RAT = 10001, OTHER_RAT = 10002, POTION_MERCHANT = 10006, SKILL = 101001;
    private static final long SWORD = 120110001L, POTION = 389010000L;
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
        WorldSession.Snapshot seen = until(me, s -> s.npcs.length == 9 * 8);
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

    @Test public void chatComesBackFromTheZone() throws IOException {
        me.uiState.log.send(1, "Selam dünya", me::sendCombat, now());
        until(me, s -> me.uiState.log.lines.stream().anyMatch(line -> line.text.equals("Kaan: Selam dünya")));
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

    @Test public void npcShopSellsItsItemsAndRefusesOthers() throws IOException {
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

    @Test public void merchantStallSellsToAVisitor() throws IOException {
        try (WorldSession zed = client.enter("veli", "Zed")) {
            MerchantState stall = me.uiState.merchant, visit = zed.uiState.merchant;
            int kaan = me.state().socketId;
            me.commerceOperation((s, state) -> state.merchant.open(s, 0, now()));
            until(me, s -> stall.phase == MerchantState.PREPARE);
            me.commerceOperation((s, state) -> state.merchant.add(s, 15, 0, 5, 30, false, s.inventoryRevision, items, now()));
            until(me, s -> stall.entries[0].item.id == POTION);
            me.commerceOperation((s, state) -> state.merchant.publish(s, "Iksir", stall.revision, now()));
            until(me, s -> stall.phase == MerchantState.LIVE);
            until(zed, s -> visit.stalls.containsKey(kaan) && TradeState.player(s, kaan) != null);
            zed.commerceOperation((s, state) -> state.merchant.look(s, kaan, now()));
            until(zed, s -> visit.phase == MerchantState.SHOP);
            zed.commerceOperation((s, state) -> state.merchant.transact(s, 0, 2, visit.revision, s.inventoryRevision, items, now()));
            until(zed, s -> s.items[15].count == 12 && s.gold == 10_000 - 60);
            until(me, s -> s.gold == 10_000 + 60 && s.items[15].count == 8);
            assertEquals(8, server.hero("Kaan").count(15));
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
}
