package org.bellaza.preview;

import static org.bellaza.preview.GameClient.HOST;
import static org.bellaza.preview.GameClient.LILITH;
import static org.bellaza.preview.GameClient.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import org.bellaza.preview.stubs.GameServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The login side's jobs through KoConnection and WorldSession against the game-server stand-in. */
public final class ServerLoginTest {
    private GameServer server;
    private GameClient client;

    @Before public void start() throws IOException {
        server = new GameServer(0, 0, 0).start();
        client = new GameClient(server);
    }

    @After public void stop() { server.close(); }

    @Test public void launcherReportsTheRelease() throws IOException {
        assertEquals(2609, KoConnection.checkRelease(HOST, server.launcherPort(), new KoConnection.Operation()));
    }

    @Test public void serverListNamesTheGameServer() throws IOException {
        List<KoConnection.Server> servers = KoConnection.servers(HOST, server.loginPort(), new KoConnection.Operation(), LILITH);
        assertEquals(1, servers.size());
        assertEquals("Bellaza", servers.get(0).name);
        assertEquals(HOST, servers.get(0).host);
    }

    @Test public void accountLoginMakesTheAccountAndRefusesWithTheServerCodes() throws IOException {
        try (KoConnection.AccountGrant grant = client.login("ali", PASSWORD, false)) {
            assertEquals("Bellaza", grant.servers.get(0).name);
        }
        IOException wrong = assertThrows(IOException.class, () -> client.login("ali", "pw2", false));
        assertEquals(KoConnection.authError(3), wrong.getMessage());
        try (WorldSession inGame = client.connect("ali", null)) {
            IOException busy = assertThrows(IOException.class, () -> client.login("ali", PASSWORD, false));
            assertEquals(KoConnection.authError(5), busy.getMessage());
            client.login("ali", PASSWORD, true).close(); // a takeover may go on to the game server
        }
    }

    @Test public void gameLoginAsksBeforeTakingOverThePlayerInTheWorld() throws IOException {
        WorldSession first = client.enter("ali", "Kaan");
        try (KoConnection.AccountGrant grant = client.login("ali", PASSWORD, true)) {
            IOException refused = assertThrows(IOException.class, () -> KoConnection.connectGame(HOST,
                    server.gamePort(), grant, new KoConnection.Operation(), text -> {}, LILITH, null));
            assertEquals("Oyun sunucusu hesap girişini reddetti.", refused.getMessage());
        }
        String[] asked = {null};
        try (WorldSession second = client.connect("ali", current -> { asked[0] = current; return true; })) {
            assertEquals("Kaan", asked[0]);
            ReconnectContext.Denied denied = assertThrows(ReconnectContext.Denied.class,
                    () -> GameClient.until(first, s -> false));
            assertEquals("Hesaba baska bir cihazdan girildi.", denied.getMessage());
            assertEquals("Kaan", second.characters.slots.get(0).name);
            assertTrue(server.online("ali"));
        } finally { first.close(); }
    }

    @Test public void nationIsKeptThoughTheRefreshFailsAndIsChosenOnce() throws IOException {
        try (WorldSession session = client.connect("ali", null)) {
            assertEquals(0, session.characters.nation);
        }
        GameClient.await(() -> !server.online("ali"));
        client.blankRefresh("ali", session -> session.selectNation(2));
        assertEquals(2, server.nation("ali"));
        try (WorldSession session = client.connect("ali", null)) {
            assertEquals(2, session.characters.nation);
            assertEquals("Ulus seçimi geçersiz.",
                    assertThrows(IOException.class, () -> session.selectNation(1)).getMessage());
        }
    }

    @Test public void createdCharacterIsKeptAndATakenNameRefused() throws IOException {
        client.character("ali", "Kaan");
        GameServer.Hero hero = server.hero("Kaan");
        assertEquals(101, hero.classId);
        assertEquals(75, hero.stats[0]);
        assertEquals(21, hero.zone);
        assertEquals(120110001L, hero.item(14));
        client.blankRefresh("veli", session -> session.selectNation(1));
        try (WorldSession session = client.connect("veli", null)) {
            assertEquals(1, session.createCharacter(0, GameClient.warrior("KAAN")));
            assertEquals("Bu isim kullanılıyor.", CharacterDraft.createError(1));
        }
        assertEquals(Arrays.asList("", "", "", ""), server.characters("veli"));
    }

    @Test public void characterListShowsTheAccountsCharacters() throws IOException {
        client.character("ali", "Kaan");
        try (WorldSession session = client.connect("ali", null)) {
            KoConnection.CharacterInfo kaan = session.characters.slots.get(0);
            assertEquals(1, session.characters.nation);
            assertEquals(4, session.characters.slots.size());
            assertEquals(Arrays.asList("Kaan", 1, 101, 1, 21), Arrays.asList(kaan.name, kaan.race, kaan.classId, kaan.level, kaan.zone));
            assertEquals("", session.characters.slots.get(1).name);
        }
    }

    @Test public void deleteNeedsTheCodeAndIsKeptThoughTheRefreshFails() throws IOException {
        client.character("ali", "Kaan");
        try (WorldSession session = client.connect("ali", null)) {
            assertFalse(session.deleteCharacter(0, "wrong"));
        }
        assertEquals("Kaan", server.characters("ali").get(0));
        GameClient.await(() -> !server.online("ali"));
        client.blankRefresh("ali", session -> session.deleteCharacter(0, PASSWORD));
        assertEquals(Arrays.asList("", "", "", ""), server.characters("ali"));
    }
}
