package org.bellaza.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import org.bellaza.preview.stubs.GameServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The login side through KoConnection and WorldSession against the game-server stand-in. */
public final class GameLoginTest {
    private static final String HOST = "127.0.0.1";
    private static final KoConnection.Profile LILITH = KoConnection.Profile.LILITH;
    private GameServer server;
    private final KoConnection.Operation operation = new KoConnection.Operation();

    @Before public void start() throws IOException { server = new GameServer(0, 0, 0).start(); }

    @After public void stop() { operation.close(); server.close(); }

    private KoConnection.AccountGrant login(String password) throws IOException {
        return KoConnection.loginAccount(HOST, server.loginPort(), "ali", password.toCharArray(),
                operation, text -> {}, LILITH, true);
    }

    private WorldSession connect(KoConnection.LoginConfirmation confirmation) throws IOException {
        try (KoConnection.AccountGrant grant = login("pw1")) {
            return KoConnection.connectGame(grant.servers.get(0).host, server.gamePort(), grant,
                    new KoConnection.Operation(), text -> {}, LILITH, confirmation);
        }
    }

    @Test public void launcherReleaseAndServerList() throws IOException {
        assertEquals(KoConnection.CLIENT_RELEASE, KoConnection.checkRelease(HOST, server.launcherPort(), operation));
        List<KoConnection.Server> servers = KoConnection.servers(HOST, server.loginPort(), operation, LILITH);
        assertEquals(HOST, servers.get(0).host);
    }

    @Test public void firstLoginMakesTheAccountAndAWrongPasswordIsRefused() throws IOException {
        login("pw1").close();
        IOException refused = assertThrows(IOException.class, () -> login("pw2"));
        assertEquals(KoConnection.authError(3), refused.getMessage());
    }

    @Test public void takeoverAsksThenClosesTheOtherSession() throws IOException {
        WorldSession first = connect(current -> true);
        String[] asked = {null};
        try (WorldSession second = connect(current -> { asked[0] = current; return true; })) {
            assertEquals("", asked[0]);
            assertThrows(ReconnectContext.Denied.class, () -> first.selectNation(1));
            assertTrue(server.online("ali"));
        }
    }

    @Test public void nationCreateDeleteAreKeptAndTheWorldEntered() throws IOException {
        try (WorldSession session = connect(null)) {
            // The character refresh after each change is blank in the client and fails there.
            IOException blank = assertThrows(IOException.class, () -> session.selectNation(1));
            assertEquals("Geçersiz paket boyutu.", blank.getMessage());
        }
        assertEquals(1, server.nation("ali"));
        CharacterDraft draft = new CharacterDraft(1);
        draft.adjust(0, 10);
        for (String name : new String[] {"Kaan", "Zed"}) {
            draft.name = name;
            try (WorldSession session = connect(null)) {
                assertThrows(IOException.class, () -> session.createCharacter(name.equals("Kaan") ? 0 : 1, draft));
            }
        }
        try (WorldSession session = connect(null)) {
            assertEquals(1, session.createCharacter(2, draft)); // "Zed" is taken
            assertThrows(IOException.class, () -> session.deleteCharacter(1, "pw1"));
        }
        assertEquals(Arrays.asList("Kaan", "", "", ""), server.characters("ali"));
        try (WorldSession session = connect(null)) {
            assertArrayEquals(new String[] {"Kaan", ""},
                    new String[] {session.characters.slots.get(0).name, session.characters.slots.get(1).name});
            WorldSession.Snapshot world = session.enter(0, text -> {});
            assertEquals("Kaan", world.name);
            assertEquals(21, world.zone);
            assertEquals(1, world.nation);
        }
    }
}
