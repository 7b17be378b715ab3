/*
 * Hands a live game session from the login screen to the world screen. The login side puts one
 * transfer; WorldActivity takes it once. A transfer that nobody took is closed by expire, which
 * the login side schedules after starting the world, so a session never stays open unowned.
 * Reconnects build transfers without a loading state.
 */
package org.bellaza.preview;

import java.io.IOException;

final class SessionTransfer {
    private static SessionTransfer pending;

    final WorldSession session;
    final KoConnection.Operation operation;
    final WorldSession.Snapshot initial;
    final LoadingScreen.State loading;

    SessionTransfer(WorldSession session, KoConnection.Operation operation,
            WorldSession.Snapshot initial, LoadingScreen.State loading) {
        this.session = session; this.operation = operation;
        this.initial = initial; this.loading = loading;
    }

    SessionTransfer(WorldSession session, KoConnection.Operation operation,
            WorldSession.Snapshot initial) {
        this(session, operation, initial, null);
    }

    static synchronized void put(SessionTransfer transfer) {
        // A transfer that is replaced before anyone took it is closed, not dropped.
        if (pending != null && pending != transfer) pending.close();
        pending = transfer;
    }

    static synchronized SessionTransfer take() {
        SessionTransfer taken = pending;
        pending = null;
        return taken;
    }

    /** Closes the transfer if it is still waiting; one already taken belongs to its taker. */
    static synchronized void expire(SessionTransfer transfer) {
        if (pending != transfer || transfer == null) return;
        pending = null;
        transfer.close();
    }

    private void close() {
        operation.close();
        try { session.close(); } catch (IOException ignored) {}
    }
}
