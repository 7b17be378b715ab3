package org.bellaza.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.bellaza.preview.stubs.GameServer;

/**
 * Drives KoConnection and WorldSession against the game-server stand-in for the tests:
 * logs in, makes a nation-1 character (each step ending in the client's blank character refresh)
 * and enters the world, then waits on the session's snapshots for a condition.
 */
final class GameClient {
    static final String HOST = GameServer.HOST, PASSWORD = "pw1", BLANK = "Geçersiz paket boyutu.";
    static final KoConnection.Profile LILITH = KoConnection.Profile.LILITH;
    interface Step { void run(WorldSession session) throws IOException; }

    final GameServer server;

    GameClient(GameServer server) { this.server = server; }

    KoConnection.AccountGrant login(String account, String password, boolean takeover) throws IOException {
        return KoConnection.loginAccount(HOST, server.loginPort(), account, password.toCharArray(),
                new KoConnection.Operation(), text -> {}, LILITH, takeover);
    }

    WorldSession connect(String account, KoConnection.LoginConfirmation confirmation) throws IOException {
        try (KoConnection.AccountGrant grant = login(account, PASSWORD, confirmation != null)) {
            return KoConnection.connectGame(grant.servers.get(0).host, server.gamePort(), grant,
                    new KoConnection.Operation(), text -> {}, LILITH, confirmation);
        }
    }

    /** Runs a step that the server answers and whose character refresh then fails in the client. */
    void blankRefresh(String account, Step step) throws IOException {
        try (WorldSession session = connect(account, null)) {
            assertEquals(BLANK, assertThrows(IOException.class, () -> step.run(session)).getMessage());
        }
        await(() -> !server.online(account));
    }

    static CharacterDraft warrior(String name) {
        CharacterDraft draft = new CharacterDraft(1);
        draft.adjust(0, CharacterDraft.BONUS_POINTS);
        draft.name = name;
        return draft;
    }

    /** A new account with the nation-1 warrior `name` in slot 0. */
    void character(String account, String name) throws IOException {
        blankRefresh(account, session -> session.selectNation(1));
        blankRefresh(account, session -> session.createCharacter(0, warrior(name)));
    }

    WorldSession enter(String account, String name) throws IOException {
        character(account, name);
        WorldSession session = connect(account, null);
        session.enter(0, text -> {});
        return session;
    }

    static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("condition not met in 10 s");
            java.util.concurrent.locks.LockSupport.parkNanos(5_000_000L);
        }
    }

    /** Polls the session until a snapshot meets the condition (10 s at most). */
    static WorldSession.Snapshot until(WorldSession session, Predicate<WorldSession.Snapshot> done) throws IOException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            WorldSession.Snapshot snapshot = session.poll();
            if (done.test(snapshot)) return snapshot;
        }
        throw new AssertionError("no such snapshot in 10 s; notice: " + session.uiState.notice);
    }

    /** Stands at (x, z): a stop there, confirmed by the server's echo. */
    static WorldSession.Snapshot walk(WorldSession session, float x, float z) throws IOException {
        session.sendMovement(new float[] {x, z, 0, 0, 0, session.poll().positionRevision});
        return until(session, s -> s.x == x && s.z == z);
    }
}
