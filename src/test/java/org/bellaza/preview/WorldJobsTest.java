/*
 * Drives WorldActivity end to end against the test GameServer, one test per world-screen job:
 * movement echoes, targeting and kills, arrow skills, the map, shops, repair, the warehouse,
 * exchanges, renames, stalls, trade and party, town, exit and sounds. Each test calls enter, which
 * builds a WorldFixture and pulls the activity's private combat and menus objects; close runs
 * after each test. Input arrives as NativeWorld.uiCommand numbers, as ShadowNativeWorld walks, and
 * as touches at rectangles that a PanelSheet or menu page recorded while drawing. For that reason,
 * tap draws before and after each touch. Results are awaited with idleUntil, usually on the
 * server's hero record first and then on the client's latest snapshot.
 */
package org.bellaza.preview;

import static org.bellaza.preview.WorldFixture.tapPixels;
import static org.bellaza.preview.WorldFixture.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;
import org.bellaza.preview.stubs.GameServer;
import org.bellaza.preview.stubs.ShadowNativeWorld;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The world screen's jobs on WorldActivity over a live session against the game-server stand-in:
 * native input goes to the renderer stand-in, touches to the menus' pages and the panels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h576dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class WorldJobsTest {
    /** Zone 21's first Field Rat, its Potion Merchant and its Registrar (GameWorld's NPC ids). */
    static final int RAT = 10001, POTIONS = 10006, REGISTRAR = 10012;
    /**
     * POTION is the item bought in the shop and listed in the stall test; BOW is equipped in the
     * archer test. ARROW_SHOT and TRIPLE_SHOT go into bar slots 0 and 1.
     */
    static final long POTION = 389010000L, BOW = 170110001L;
    static final int ARROW_SHOT = 107003, TRIPLE_SHOT = 107505;
    /**
     * Set by enter and used by every helper; it stays null if the fixture's constructor throws, so
     * close then does nothing.
     */
    WorldFixture world;
    WorldCombat combat;
    GameMenus menus;

    void enter(Consumer<CharacterDraft> look, Consumer<GameServer.Hero> setup) throws IOException {
        world = new WorldFixture(look, setup);
        combat = world.field("combat");
        menus = world.field("menus");
    }

    @After public void close() { if (world != null) world.close(); }

    /**
     * Reads the activity's private latest field on every call, so idleUntil conditions see each
     * new snapshot rather than a captured one.
     */
    WorldSession.Snapshot latest() { return world.field("latest"); }

    /** A walk in the scene, kept by the server and echoed back to the session. */
    void walk(float x, float z) {
        // Waits for both sides: the server's hero at (x, z) and the client snapshot echoing the
        // same values. The exact float comparison needs the server to keep the sent coordinates
        // unchanged.
        ShadowNativeWorld.walk(x, z, 0);
        world.idleUntil(() -> world.hero().x == x && world.hero().z == z && latest().x == x && latest().z == z);
    }

    @Test public void movingSendsPositionsAndTheEchoArrives() throws IOException {
        enter(d -> {}, h -> {});
        // Taken before walking, so the wait below needs a movement reply newer than any earlier
        // one.
        int replies = latest().movementReplies;
        ShadowNativeWorld.walk(803, 804, 2);
        world.idleUntil(() -> world.hero().x == 803 && world.hero().z == 804);
        world.idleUntil(() -> latest().movementSent > 0 && latest().movementReplies > replies
                && latest().x == 803 && latest().z == 804);
    }

    @Test public void aTargetIsSelectedAttackedAndKilled() throws IOException {
        enter(d -> {}, h -> {});
        world.server.respawnMs = 2_000;
        walk(806, 805.5f);
        NativeWorld.uiCommand(8); // Z on rival players: the scene draws none, only monsters and NPCs
        world.idleUntil(() -> combat.targetFilter == 2);
        // With the filter on rival players and none drawn, no target is chosen and target stays
        // -1.
        assertEquals(-1, combat.target);
        NativeWorld.uiCommand(7); // Z on monsters: the nearest drawn one
        world.idleUntil(() -> combat.target == RAT);
        NativeWorld.uiCommand(9); // clear it
        world.idleUntil(() -> combat.target == -1);
        NativeWorld.uiCommand(1); // attack with no target chosen picks the nearest monster
        world.idleUntil(() -> combat.target == RAT);
        world.idleUntil(() -> world.hero().exp == 60); // the rat died to the player's blows
        world.idleUntil(() -> latest().exp == 60);
        world.idleUntil(() -> combat.npc(RAT) == null); // its corpse left; it stands again
        world.idleUntil(() -> combat.npc(RAT) != null);
        NativeWorld.uiCommand(7);
        world.idleUntil(() -> combat.target == RAT);
        NativeWorld.uiCommand(9);
        world.idleUntil(() -> combat.target == -1);
        NativeWorld.uiCommand(1);
        world.idleUntil(() -> combat.target == RAT && world.hero().level == 2); // killed again: 120 exp
    }

    @Test public void anArrowSkillsHitReachesTheServer() throws IOException {
        // an archer (class 107 with Triple Shot learnt): a bow and arrows in the bag
        enter(d -> d.select(2, 102), h -> { h.classId = 107; h.level = 10; h.skills[5] = 1; });
        WorldSession session = world.session();
        // equipItem must accept the request; the wait then needs BOW in slot 6 of both the server
        // hero and the client snapshot.
        assertTrue(session.uiState.equipItem(session.state(), BOW, combat.catalog.items));
        world.idleUntil(() -> world.hero().item(6) == BOW && latest().items[6].id == BOW);
        walk(806, 800);
        // Command 10 fires bar slot 0 and command 11 fires slot 1, so Arrow Shot and Triple Shot
        // are assigned to those slots before each fire.
        combat.assign(0, ARROW_SHOT);
        world.skillReady(ARROW_SHOT); // the bow is in the client's snapshot
        NativeWorld.uiCommand(10); // the bar's slot 0 with no target: the nearest rat
        // the renderer reported the arrow's hit, the client sent the impact and the server hurt the rat
        world.idleUntil(() -> combat.target == RAT && combat.targetHp > 0 && combat.targetHp < combat.targetMax);
        combat.assign(1, TRIPLE_SHOT);
        world.skillReady(TRIPLE_SHOT); // Arrow Shot's reply is in and its arrow has landed
        NativeWorld.uiCommand(11); // its first arrow kills; the others land on the corpse
        // Exp above zero means the server credited a kill from the Triple Shot volley.
        world.idleUntil(() -> world.hero().exp > 0);
        walk(806, 801); // the server's replies to all three arrows are in
        // The cooldown entry shows the cast was taken, and no log line starting with "skill
        // failed" shows that none of its arrows was rejected.
        assertTrue(combat.cooldowns.containsKey(TRIPLE_SHOT));
        assertTrue(combat.log.lines.stream().noneMatch(line -> line.text.startsWith("skill failed")));
    }

    @Test public void theMapShowsTheZonesSpawns() throws IOException {
        enter(d -> {}, h -> {});
        // page opens 22 through the native command and draws it once. mapPoints must then list the
        // zone's spawns by name.
        GameMenus.Page map = page(22);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (MapSpawnCatalog.Entry point : menus.mapPoints) names.add(point.name);
        assertTrue(names.toString(), names.contains("Field Rat") && names.contains("Potion Merchant"));
        MapSpawnCatalog.Entry first = map.mapTypes().get(0);
        // The control npc-0 is located through hit in a 140 by 24 box that starts 157 units from
        // the page's right edge. Tapping it must select the first of mapTypes, mirrored in
        // mapSelection and mapName.
        float x = map.width - 157;
        tap(map, map.hit("npc-0", new RectF(x, 132, x + 140, 156)));
        assertEquals(first.key(), menus.mapSelection);
        assertEquals(first.name, menus.mapName);
    }

    @Test public void anNpcShopSellsOneItemAndBuysAnother() throws IOException {
        enter(d -> {}, h -> {});
        walk(782, 809);
        // The NPC id goes straight to uiCommand as the renderer's pick; from (782, 809) the Potion
        // Merchant is within reach.
        NativeWorld.uiCommand(POTIONS);
        NpcPanel npc = world.field("npcPanel");
        SessionUiState ui = world.session().uiState;
        // The wait also needs a laid-out sheet, because tap scales by getWidth and a zero width
        // would put every touch at pixel zero.
        world.idleUntil(() -> npc.window != null && ui.npc.mode == NpcServiceState.SHOP && sheet(npc.window).getWidth() > 0);
        assertEquals(1003, ui.npc.group);
        PanelSheet sheet = sheet(npc.window);
        tap(sheet, "item-" + POTION);
        tap(sheet, "buy");
        // Worked numbers: buying one potion takes slot 15 from 10 to 11 and gold from 10,000 to
        // 9,982, so it cost 18. Selling one MP potion from slot 16 then leaves 9 there and adds 3,
        // for 9,985.
        world.idleUntil(() -> world.hero().count(15) == 11 && world.hero().gold == 10_000 - 18);
        world.idleUntil(() -> latest().items[15].count == 11 && latest().gold == 10_000 - 18);
        tap(sheet, "sell-mode");
        tap(sheet, "bag-16"); // one of the ten MP potions
        tap(sheet, "sell");
        world.idleUntil(() -> world.hero().count(16) == 9 && world.hero().gold == 10_000 - 18 + 3);
        // On the client side, the sale is confirmed by slot 16's count and by a notice ending in
        // "satıldı".
        world.idleUntil(() -> latest().items[16].count == 9 && ui.npc.notice.endsWith("satıldı"));
    }

    /** Taps the NPC near where the player stands and waits for its window in mode. */
    PanelSheet talk(int id, int mode) {
        // Shared by the shop, repair, bank, exchange and registrar tests: it waits for the window,
        // the requested service mode and a laid-out sheet, then returns that sheet.
        NativeWorld.uiCommand(id);
        NpcPanel npc = world.field("npcPanel");
        SessionUiState ui = world.session().uiState;
        world.idleUntil(() -> npc.window != null && ui.npc.mode == mode && sheet(npc.window).getWidth() > 0);
        return sheet(npc.window);
    }

    @Test public void aShopRepairsAWornWeaponForTheWornShareOfItsPrice() throws IOException {
        // Worked numbers: wear halves slot 14's durability, and the repair restores 6000 and
        // charges 450 of the sword's 900 Noah, half for the worn half.
        enter(d -> {}, h -> h.wear(14, h.durability(14) / 2)); // the warrior's 900-Noah sword
        walk(790, 809);
        PanelSheet sheet = talk(10004, NpcServiceState.SHOP);
        tap(sheet, "sell-mode");
        tap(sheet, "bag-14");
        tap(sheet, "repair");
        world.idleUntil(() -> world.hero().durability(14) == 6000 && world.hero().gold == 10_000 - 450);
        world.idleUntil(() -> latest().items[14].durability == 6000 && latest().gold == 10_000 - 450);
    }

    @Test public void theWarehouseTakesAnItemAndGivesItBack() throws IOException {
        enter(d -> {}, h -> {});
        walk(796, 793);
        PanelSheet sheet = talk(10007, NpcServiceState.BANK);
        BankState bank = world.session().uiState.bank;
        // The bank kind tells the warehouse keeper's storage (0) from the remote one opened below
        // (1).
        world.idleUntil(() -> bank.kind == 0);
        tap(sheet, "sell-mode"); // the bag
        tap(sheet, "bag-16");
        tap(sheet, "deposit");
        // All 10 MP potions move from bag slot 16 to storage slot 0 of the account; the wait on
        // pending returning to 0 means no request is outstanding before the withdraw taps.
        world.idleUntil(() -> world.server.stored(world.account, 0, 389020000L) == 10 && world.hero().item(16) == 0);
        world.idleUntil(() -> bank.items[0].id == 389020000L && latest().items[16].id == 0 && bank.pending == 0);
        tap(sheet, "shop"); // the storage
        tap(sheet, "stored-0");
        tap(sheet, "withdraw");
        // Withdrawing reverses the deposit: storage slot 0 is empty again and slot 16 holds 10.
        world.idleUntil(() -> world.server.stored(world.account, 0, 389020000L) == 0 && world.hero().count(16) == 10);
        world.idleUntil(() -> latest().items[16].count == 10 && bank.items[0].id == 0);
        NpcPanel npc = world.field("npcPanel");
        npc.openRemoteVip();
        world.idleUntil(() -> bank.kind == 1);
        // The back key closes the remote bank, and the warehouse keeper in reach opens again.
        npc.window.onBackPressed();
        // After back is pressed, remote must be -1 and kind 0, with a window open again.
        world.idleUntil(() -> npc.window != null && npc.remote == -1 && bank.kind == 0);
    }

    @Test public void anNpcExchangeTakesTheMaterialsAndGrantsTheAward() throws IOException {
        enter(d -> {}, h -> {});
        walk(782, 809);
        PanelSheet sheet = talk(POTIONS, NpcServiceState.SHOP);
        tap(sheet, "item-389020000");
        tap(sheet, "exchange"); // 5 HP potions and 10 Noah make 2 MP potions
        // Worked numbers: 10 HP potions less 5 leave 5, 10 MP potions plus 2 make 12, and 10,000
        // less 10 Noah is 9,990.
        world.idleUntil(() -> world.hero().count(15) == 5 && world.hero().count(16) == 12 && world.hero().gold == 9_990);
        SessionUiState ui = world.session().uiState;
        // The crafting pending flag clearing shows the client has the exchange reply, not just the
        // new snapshot.
        world.idleUntil(() -> latest().items[16].id == 389020000L && latest().items[16].count == 12
                && latest().items[15].count == 5 && latest().gold == 9_990 && !ui.crafting.pending);
    }

    @Test public void theRegistrarRefusesANameInUseAndRenamesTheCharacter() throws IOException {
        enter(d -> {}, h -> {});
        walk(776, 809);
        NpcPanel npc = world.field("npcPanel");
        IdentityState identity = world.session().uiState.identity;
        // Service 3 sets a tag. Service 1 with the character's own name in lower case is refused
        // with code 2, since that name is already taken by this character.
        registrar(3, "Kurt"); // a tag first
        world.idleUntil(() -> identity.notice.equals("Tag değiştirildi"));
        PanelSheet sheet = registrar(1, world.name.toLowerCase());
        world.idleUntil(() -> identity.notice.equals("İsim değişimi reddedildi (2)"));
        // After the refusal, the sheet's enter control opens the prompt again, and the new name
        // Kerem is submitted through its first EditText.
        tap(sheet, "enter");
        find(npc.prompt, EditText.class, 0).setText("Kerem");
        npc.prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        world.idleUntil(() -> identity.requiresRelog && world.server.hero("Kerem") != null);
        // On the server, the account's first character is now Kerem, and the tag Kurt is found
        // under the new name.
        assertEquals("Kerem", world.server.characters(world.account).get(0));
        assertEquals("Kurt", world.server.tag("Kerem")); // the tag went with the name
        GameClient.await(() -> !world.server.online(world.account)); // the client asks for a relog
        // A second client logs in to the same account once the server shows it offline. It walks
        // back to the Registrar, opens service 3 and submits Kurt, and must get the same notice as
        // the first time.
        try (WorldSession again = new GameClient(world.server).connect(world.account, null)) {
            again.enter(0, text -> {});
            GameClient.walk(again, 776, 809);
            again.commerceOperation((s, ui) -> ui.npc.open(REGISTRAR, Clock.now()));
            GameClient.until(again, s -> again.uiState.npc.mode == 4);
            again.commerceOperation((s, ui) -> ui.identity.request(3, Clock.now()));
            GameClient.until(again, s -> again.uiState.identity.service == 3);
            again.commerceOperation((s, ui) -> ui.identity.submit(s, "Kurt", 0, 0, 0, 0xffffff, Clock.now()));
            GameClient.until(again, s -> again.uiState.identity.notice.equals("Tag değiştirildi")); // still its own
        }
    }

    /** Talks to the Registrar afresh, opens a service and submits text in its prompt. */
    PanelSheet registrar(int service, String text) {
        NpcPanel npc = world.field("npcPanel");
        // Command 9 clears the target; waiting for the window to close makes talk match a freshly
        // opened window, not the one left from the previous service.
        NativeWorld.uiCommand(9);
        world.idleUntil(() -> npc.window == null);
        PanelSheet sheet = talk(REGISTRAR, 4);
        tap(sheet, "service-" + service);
        // The prompt is a dialog: its first EditText takes the text and the positive button
        // submits it.
        world.idleUntil(() -> npc.prompt != null);
        find(npc.prompt, EditText.class, 0).setText(text);
        npc.prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return sheet;
    }

    @Test public void aStallGoesLiveAndAnotherPlayersStallIsVisitedAndBoughtFrom() throws IOException {
        enter(d -> {}, h -> {});
        MerchantPanel panel = world.field("merchantPanel");
        MerchantState stall = world.session().uiState.merchant;
        // Rail entry 3 opens the merchant panel. The mate is a second account and character, named
        // with an m suffix, on the same server.
        command(3); // Merchant
        world.idleUntil(() -> panel.window != null && sheet(panel.window).getWidth() > 0);
        PanelSheet sheet = sheet(panel.window);
        try (WorldSession mate = new GameClient(world.server).enter(world.account + "m", world.name + "m")) {
            tap(sheet, "open-sell");
            world.idleUntil(() -> stall.phase == MerchantState.PREPARE);
            tap(sheet, "source-15");
            tap(sheet, "add");
            // The prompt's first field is the price (25) and the second is the count (3), taken
            // from bag slot 15.
            find(panel.prompt, EditText.class, 0).setText("25");
            find(panel.prompt, EditText.class, 1).setText("3");
            panel.prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            world.idleUntil(() -> stall.entries[0].item.id == POTION && stall.entries[0].item.count == 3);
            tap(sheet, "publish");
            world.idleUntil(() -> stall.phase == MerchantState.LIVE);
            // Socket ids key the stall maps: each side waits for the other's id to appear before
            // visiting.
            int mine = latest().socketId, theirs = mate.state().socketId;
            GameClient.until(mate, s -> mate.uiState.merchant.stalls.containsKey(mine)); // it is on show
            mate.commerceOperation((s, state) -> state.merchant.open(s, 0, Clock.now()));
            GameClient.until(mate, s -> mate.uiState.merchant.phase == MerchantState.PREPARE);
            // The mate lists 2 from slot 16 at 40 each, passing its inventoryRevision and the item
            // catalog with the request.
            mate.commerceOperation((s, state) -> state.merchant.add(s, 16, 0, 2, 40, false, s.inventoryRevision,
                    combat.catalog.items, Clock.now()));
            GameClient.until(mate, s -> mate.uiState.merchant.entries[0].item.count == 2);
            mate.commerceOperation((s, state) -> state.merchant.publish(s, "Mana", mate.uiState.merchant.revision, Clock.now()));
            GameClient.until(mate, s -> mate.uiState.merchant.phase == MerchantState.LIVE);
            // Closing the player's own stall returns it to IDLE, so the sheet lists other stalls
            // and the mate's can be visited.
            tap(sheet, "close-stall");
            world.idleUntil(() -> stall.phase == MerchantState.IDLE && stall.stalls.containsKey(theirs));
            world.idleUntil(() -> texts(sheet).contains("1. Small MP Potion · 40 Noah")); // its preview, under its row
            tap(sheet, "visit-" + theirs);
            world.idleUntil(() -> stall.phase == MerchantState.SHOP && stall.peer == theirs
                    && stall.entries[0].item.id == 389020000L && stall.entries[0].price == 40);
            tap(sheet, "stall-0");
            tap(sheet, "buy");
            find(panel.prompt, EditText.class, 0).setText("2");
            panel.prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Worked numbers: 2 potions at 40 cost 80. The buyer goes from 10 to 12 potions and
            // from 10,000 to 9,920 gold, and the seller goes from 10 to 8 and gains 80.
            world.idleUntil(() -> world.hero().count(16) == 12 && latest().gold == 10_000 - 80);
            GameClient.until(mate, s -> s.gold == 10_000 + 80 && s.items[16].count == 8);
        }
    }

    @Test public void aTradeRequestAndAPartyInviteGoToTheTargetedPlayer() throws IOException {
        enter(d -> {}, h -> {});
        CombatHud hud = world.field("combatHud");
        try (WorldSession mate = new GameClient(world.server).enter(world.account + "m", world.name + "m")) {
            int theirs = mate.state().socketId;
            // The mate must be in the client snapshot first; 100,000 plus its socket id is passed
            // to uiCommand as a player pick.
            world.idleUntil(() -> TradeState.player(latest(), theirs) != null);
            NativeWorld.uiCommand(100_000 + theirs); // the renderer's pick of the player
            TargetHud target = hud.targetHud;
            world.idleUntil(() -> combat.target == theirs && target.window.isShowing() && target.social());
            social(target, 1); // party
            // The invite reaches the mate as inviterId, and partyPermit accepts it, giving a
            // two-member party on the client.
            GameClient.until(mate, s -> s.partyState.inviterId == latest().socketId);
            mate.partyPermit(true);
            world.idleUntil(() -> latest().party.length == 2);
            social(target, 2); // trade
            GameClient.until(mate, s -> mate.uiState.trade.phase == TradeState.OFFERED);
            TradePanel trade = world.field("tradePanel");
            world.idleUntil(() -> world.session().uiState.trade.phase == TradeState.REQUESTED && trade.window != null);
            // Cancelled, then the mate's own offer lands before the window looks at the trade again.
            world.idleUntil(() -> sheet(trade.window).getWidth() > 0);
            // Declining returns the mate to IDLE before it sends its own request back to the
            // player.
            tap(sheet(trade.window), "decline");
            GameClient.until(mate, s -> mate.uiState.trade.phase == TradeState.IDLE);
            int mine = latest().socketId;
            mate.commerceOperation((s, state) -> state.trade.request(s, mine, Clock.now()));
            // This polls through the mate's client without idling the main looper, so the offer
            // reaches uiState before the activity runs; idleUntil then lets the window open.
            GameClient.until(mate, s -> world.session().uiState.trade.phase == TradeState.OFFERED); // looper not idled
            world.idleUntil(() -> trade.window != null);
        }
    }

    @Test public void townTakesThePlayerBackToTheTownsCentre() throws IOException {
        enter(d -> {}, h -> {});
        walk(812, 815);
        command(8); // Town
        // From (812, 815), Town must put the hero at (800, 800) on the server and then in the
        // snapshot.
        world.idleUntil(() -> world.hero().x == 800 && world.hero().z == 800);
        world.idleUntil(() -> latest().x == 800 && latest().z == 800);
    }

    @Test public void theExitPageLeavesTheWorldForLoginWithTheReason() throws IOException {
        enter(d -> {}, h -> {});
        GameMenus.Page exit = page(25);
        // The first exit control finishes the activity with RESULT_OK and a worldExit extra; the
        // server then marks the account offline.
        tap(exit, exit.exitControls.get(0)); // back to character selection
        assertTrue(world.activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(world.activity).getResultCode());
        assertEquals("3D oturumu kapandı. Yeniden giriş yapabilirsin.",
                shadowOf(world.activity).getResultIntent().getStringExtra("worldExit"));
        world.idleUntil(() -> !world.server.online(world.account));
    }

    @Test public void npcAndSkillSoundsPlayThroughSoundPool() throws IOException {
        enter(d -> d.select(2, 104), h -> {}); // a priest
        NpcAudio npcs = world.field("npcAudio");
        SkillAudio skills = world.field("skillAudio");
        // The rat near the start breathes within a few seconds; its sample loads, then plays.
        String breath = "live/sounds/npc-breath.wav";
        world.idleUntil(() -> npcs.loaded.containsKey(breath));
        // The sample's cache path is "npc-", the hex hashCode of the asset path, then ".ogg".
        // Robolectric's SoundPool shadow is told that path loaded, after which the play must have
        // gone through.
        String path = new File(world.activity.getCacheDir(), "npc-" + Integer.toHexString(breath.hashCode()) + ".ogg").getPath();
        shadowOf(npcs.pool).notifyPathLoaded(path, true);
        assertTrue(shadowOf(npcs.pool).wasPathPlayed(path));
        // A heal's cooldown runs out and its ready cue plays.
        for (SkillAudio.Clip clip : skills.sounds.values())
            shadowOf(skills.pool).notifyPathLoaded(cached(clip), true);
        // Locks combat, as skillReady does, before assigning skill 104005 to slot 0, which command
        // 10 then fires.
        synchronized (combat) { combat.assign(0, 104005); }
        NativeWorld.uiCommand(10);
        world.idleUntil(() -> skills.playCounts.containsKey(12_000_005));
        assertTrue(shadowOf(skills.pool).wasPathPlayed(cached(skills.effects.get(12_000_005))));
    }

    String cached(SkillAudio.Clip clip) {
        return new File(world.activity.getCacheDir(), "skill-sound-" + clip.sound + ".ogg").getPath();
    }

    // ---- helpers ----

    /** A menu page opened from the native bar's command, laid out and drawn once. */
    GameMenus.Page page(int kind) {
        NativeWorld.uiCommand(kind);
        // Waits for a page of the requested kind to be laid out; drawing it once fills the
        // controls that tap and hit use.
        world.idleUntil(() -> menus.page != null && menus.page.kind == kind && menus.page.getWidth() > 0);
        drawn(menus.page);
        return menus.page;
    }

    /** An entry of the command rail. */
    void command(int index) {
        // Page 23 is the command rail; index picks one of its commandControls.
        GameMenus.Page rail = page(23);
        tap(rail, rail.commandControls.get(index));
    }

    static void social(TargetHud target, int index) {
        // hit gives the button in the target HUD's studio units; multiplying by TARGET_SCALE times
        // the HUD's scale gives view pixels.
        RectF button = target.studio.hit("social-" + index);
        float unit = TargetHud.TARGET_SCALE * target.scale;
        tapPixels(target, button.centerX() * unit, button.centerY() * unit);
    }

    static PanelSheet sheet(android.app.Dialog window) {
        // Takes the first child of the dialog's content frame; the cast throws ClassCastException
        // if that is not a PanelSheet.
        return (PanelSheet) ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
    }

    static <T extends View> T drawn(T view) {
        // Drawing into an off-screen bitmap runs the view's draw code, which records the controls
        // that tap looks up.
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        return view;
    }

    /** The texts a view draws, one a line. */
    static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        // Only the drawText(String, float, float, Paint) overload is overridden, so text drawn
        // through other overloads is not collected.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { texts.append(text).append('\n'); }
        });
        return texts.toString();
    }

    /** A tap on a control the sheet drew. */
    static void tap(PanelSheet sheet, String control) {
        // Controls are stored in the sheet's logical units and scaled to pixels by getWidth over
        // width. The sheet is drawn again after the tap so that its controls match any new state.
        RectF r = drawn(sheet).controls.get(control);
        assertNotNull(control + " in " + sheet.controls.keySet(), r);
        tapPixels(sheet, r.centerX() * sheet.getWidth() / sheet.width, r.centerY() * sheet.getHeight() / sheet.height);
        drawn(sheet);
    }

    /** A tap or a drag in the page's logical units. */
    static void tap(GameMenus.Page page, RectF r) { drag(page, r.centerX(), r.centerY(), r.centerX(), r.centerY()); }

    static void drag(GameMenus.Page page, float x0, float y0, float x1, float y1) {
        // Converts logical units to pixels. A tap has equal start and end and sends only down and
        // up; a drag adds moves at the midpoint and the end.
        float sx = page.getWidth() / page.width, sy = page.getHeight() / page.height;
        touch(page, MotionEvent.ACTION_DOWN, x0 * sx, y0 * sy);
        if (x0 != x1 || y0 != y1) {
            touch(page, MotionEvent.ACTION_MOVE, (x0 + x1) / 2 * sx, (y0 + y1) / 2 * sy);
            touch(page, MotionEvent.ACTION_MOVE, x1 * sx, y1 * sy);
        }
        touch(page, MotionEvent.ACTION_UP, x1 * sx, y1 * sy);
    }


    /** The index-th view of a type in a dialog's views, in layout order. */
    static <T extends View> T find(android.app.Dialog dialog, Class<T> type, int index) {
        java.util.List<T> found = new java.util.ArrayList<>();
        // collect walks the decor view depth-first, parent before children, so index counts views
        // in that order; too few matches makes get throw IndexOutOfBoundsException.
        collect(dialog.getWindow().getDecorView(), type, found);
        return found.get(index);
    }

    static <T extends View> void collect(View root, Class<T> type, java.util.List<T> found) {
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
    }
}
