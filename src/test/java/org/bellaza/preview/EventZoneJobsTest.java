/*
 * Plays two event-zone matches through WorldActivity against the GameServer stub: the screen's
 * player enters zone 84 or 85, a second player joins on a plain WorldSession, and the test drives
 * targeting and attacks through NativeWorld.uiCommand while waiting on server and HUD state.
 * Progress is read from the EventHud status line, its ranking detail and the combat log, and match
 * ends are forced by zeroing the server's timers. enter and mate set the shared fields, and close
 * releases both sessions after each test.
 */
package org.bellaza.preview;

import static org.bellaza.preview.WorldFixture.tapPixels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import java.io.IOException;
import org.bellaza.preview.stubs.GameServer;
import org.bellaza.preview.stubs.ShadowNativeWorld;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The event zones' matches on WorldActivity, entered there (the zone the Gate Keeper's warp leaves
 * the character in), with a second player on a plain session beside the screen's player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h576dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class EventZoneJobsTest {
    /**
     * Skill id placed in the first slot of the first skill-bar page for the screen's player.
     */
    static final int STRIKE = 101001;
    WorldFixture world;
    WorldCombat combat;
    EventHud box;
    WorldSession mate;

    void enter(int zone, java.util.function.Consumer<CharacterDraft> look) throws IOException {
        world = new WorldFixture(look, hero -> {
            hero.zone = zone;
            hero.x = hero.z = 512;
            // commit writes the preference synchronously, so the slot is stored before the fixture
            // goes on.
            RuntimeEnvironment.getApplication().getSharedPreferences("skill-bar", 0).edit()
                    .putInt(hero.name + ":page:0:0", STRIKE).commit();
        });
        combat = world.field("combat");
        box = world.<CombatHud>field("combatHud").eventHud;
    }

    /** The other player: a warrior of the nation, in the zone beside the screen's player. */
    int mate(int nation, int zone) throws IOException {
        GameClient client = new GameClient(world.server);
        // The second player's account and name are the screen player's with m appended, which is
        // how the ranking rows and server lookups below find him.
        String account = world.account + "m", name = world.name + "m";
        CharacterDraft draft = new CharacterDraft(nation);
        draft.adjust(0, CharacterDraft.BONUS_POINTS);
        draft.name = name;
        client.blankRefresh(account, s -> s.selectNation(nation));
        client.blankRefresh(account, s -> s.createCharacter(0, draft));
        GameServer.Hero hero = world.server.hero(name);
        // Placed server-side in the same zone and spot as the screen's player before connecting.
        hero.zone = zone;
        hero.x = hero.z = 512;
        mate = client.connect(account, null);
        mate.enter(0, text -> {});
        int id = mate.state().socketId;
        // Waits until the screen player's latest state lists the new socket id, so targeting him
        // can work.
        world.idleUntil(() -> TradeState.player(world.field("latest"), id) != null);
        return id;
    }

    @After public void close() throws IOException {
        // Null checks let close run when enter or mate failed partway.
        if (mate != null) mate.close();
        if (world != null) world.close();
    }

    /** Selects the other player and strikes him down with R attacks. */
    void kill(int id) {
        // Players are selected with 100 000 added to their id, unlike the altar below, which is
        // selected by its plain id.
        NativeWorld.uiCommand(100_000 + id);
        world.idleUntil(() -> combat.target == id);
        NativeWorld.uiCommand(1);
        world.idleUntil(() -> world.server.hero(world.name + "m").hp == 0);
    }

    /** The box's button: the ranking, shown in the detail. */
    void ranking(String... rows) {
        RectF button = box.design.hit("action");
        // The action rectangle is in design units; subtracting the box origin and multiplying by
        // its scale gives the pixel to tap.
        tapPixels(box, (button.centerX() - box.bounds.left) * box.scale, (button.centerY() - box.bounds.top) * box.scale);
        world.idleUntil(() -> box.opened && box.lines.containsAll(java.util.List.of(rows)));
    }

    @Test public void borderDefenseWarScoresAKillRanksCarriesTheAltarAndEnds() throws IOException {
        enter(84, d -> {});
        world.idleUntil(() -> box.window.isShowing() && box.status(WorldCombat.time()).matches("Kalan \\d+:\\d\\d  Karus 0 - 0 El Morad"));
        kill(mate(2, 84));
        world.idleUntil(() -> box.status(WorldCombat.time()).endsWith("Karus 1 - 0 El Morad"));
        ranking("Sıralama", "  1. " + world.name + "  1", "  2. " + world.name + "m  0");
        int altar = -1;
        synchronized (combat) {
            int[] npcs = combat.state.npcMetadata;
            // Metadata comes in triples; the entry whose second value is 9840 gives its first
            // value as the altar id.
            for (int i = 0; i + 2 < npcs.length; i += 3) if (npcs[i + 1] == 9840) altar = npcs[i];
        }
        // A copy that lambdas can capture, since altar is reassigned.
        int id = altar;
        WorldSession session = world.session();
        assertTrue(session.uiState.equipItem(session.state(), 120110001L, combat.catalog.items));
        world.idleUntil(() -> world.hero().item(6) == 120110001L);
        // Moves the player to 519.5, 520 before targeting; the wait below checks that both took
        // effect.
        ShadowNativeWorld.walk(519.5f, 520, 0);
        NativeWorld.uiCommand(id);
        world.idleUntil(() -> combat.target == id && world.hero().x == 519.5f);
        synchronized (combat) { combat.assign(0, STRIKE); }
        world.skillReady(STRIKE); // the sword is in the client's snapshot
        NativeWorld.uiCommand(10); // a skill on the altar
        // A skill use is refused with the log line saying the altar takes damage only from R
        // attacks.
        world.idleUntil(() -> combat.log.view(5).stream().anyMatch(l -> l.text.contains("Altar of Manes yalnız R saldırısıyla hasar alır")));
        NativeWorld.uiCommand(1); // R attacks bring it down and the player carries it
        world.idleUntil(() -> ShadowNativeWorld.called("bdwCarrier -1"));
        world.idleUntil(() -> box.status(WorldCombat.time()).endsWith("  Sunak " + world.name + " (Karus)"));
        // Zeroing the match time ends the match, after which the detail names the winner.
        world.server.matchSeconds = 0;
        world.idleUntil(() -> box.lines.contains("Kazanan: Karus"));
    }

    @Test public void chaosGivesTheTokensForAFightWithAnyoneAndTheBarBackOutside() throws IOException {
        enter(85, d -> {});
        synchronized (combat) {
            assertTrue(combat.chaosBar());
            // The chaos bar holds ten consecutive ids from 490 219, eight per page: i = 8 and 9
            // land on page 1, slots 0 and 1.
            for (int i = 0; i < 10; i++) assertEquals(490_219 + i, combat.barPages[i / 8][i % 8]);
        }
        int id = mate(1, 85); // of the same nation
        world.idleUntil(() -> box.status(WorldCombat.time()).endsWith("  2 kişi"));
        NativeWorld.uiCommand(100_000 + id);
        world.idleUntil(() -> combat.target == id);
        GameServer.Hero other = world.server.hero(world.name + "m");
        int full = other.hp;
        NativeWorld.uiCommand(10); // the first token, Chaos Strike
        world.idleUntil(() -> other.hp < full);
        kill(id);
        ranking("Sıralama", "  1. " + world.name + "  1 / 0", "  2. " + world.name + "m  0 / 1");
        world.server.resultSeconds = 0;
        world.server.matchSeconds = 0; // the match ends and its result period sends everyone home to Moradon
        world.idleUntil(() -> !world.server.online(world.account)); // the warp's blank acknowledgement ends the session
        world.controller.pause().stop().destroy();
        // Hands the account over and starts a new WorldActivity to check that outside the zone the
        // chaos bar is off and slot 0 holds STRIKE again.
        WorldStart.handOver(world.server, world.account, world.name);
        ActivityController<WorldActivity> next = WorldStart.start(30_000);
        WorldCombat again = WorldStart.field(next.get(), "combat");
        assertFalse(again.chaosBar());
        assertEquals(STRIKE, again.bar[0]);
        next.pause().stop().destroy();
    }
}
