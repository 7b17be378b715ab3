/*
 * Retries a lost world session on its own thread. Each try gets a fresh Operation, so close can
 * abort a connection in progress. A failure that ReconnectContext.retryable accepts waits 1, 2, 4,
 * 8 and then 15 s before the next try, for at most ATTEMPTS tries; Denied marks the loop denied,
 * and any other failure, or running out of tries, marks it exhausted. Either ends the loop. The
 * listener hears every change of state on the loop's thread, and ready once with the new session,
 * which it then owns. After close no try starts and nothing reaches the listener.
 */
package org.bellaza.preview;

import android.os.SystemClock;

import java.io.IOException;

final class ReconnectLoop {
    static final int ATTEMPTS = 8;

    interface Attempt { WorldSession connect(KoConnection.Operation operation) throws IOException; }

    interface Listener {
        void changed();
        void ready(WorldSession session, KoConnection.Operation operation);
    }

    private final Attempt attempt;
    private final Listener listener;
    /** Tries started so far, and the elapsedRealtime of the next one (0 while a try runs). */
    volatile int tries;
    volatile long retryAt;
    /** Message of the last failure, empty before the first. */
    volatile String error = "";
    volatile boolean denied, exhausted;
    private volatile boolean closed;
    private KoConnection.Operation current;
    private Thread thread;

    ReconnectLoop(Attempt attempt, Listener listener) {
        this.attempt = attempt; this.listener = listener;
    }

    synchronized void start() {
        if (thread != null || closed) return;
        thread = new Thread(this::run, "KO-reconnect");
        thread.setDaemon(true);
        thread.start();
    }

    /** Delay after the given number of failed tries: 1, 2, 4, 8, then 15 s. */
    static long delay(int tries) {
        return Math.min(15_000L, 1_000L << Math.max(0, Math.min(tries - 1, 4)));
    }

    private void run() {
        while (true) {
            KoConnection.Operation operation = new KoConnection.Operation();
            synchronized (this) {
                if (closed) return;
                current = operation;
            }
            tries++; retryAt = 0;
            listener.changed();
            WorldSession session;
            try {
                session = attempt.connect(operation);
            } catch (Exception failure) {
                operation.close();
                if (closed) return;
                error = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
                if (failure instanceof ReconnectContext.Denied) denied = true;
                else if (!ReconnectContext.retryable(failure) || tries >= ATTEMPTS) exhausted = true;
                if (denied || exhausted) { listener.changed(); return; }
                long wait = delay(tries);
                retryAt = SystemClock.elapsedRealtime() + wait;
                listener.changed();
                try { Thread.sleep(wait); } catch (InterruptedException interrupted) { return; }
                continue;
            }
            synchronized (this) {
                current = null;
                if (closed) {
                    operation.close();
                    try { session.close(); } catch (IOException ignored) {}
                    return;
                }
            }
            listener.ready(session, operation);
            return;
        }
    }

    /** Stops the loop and aborts the try in progress; safe to call more than once. */
    void close() {
        Thread running;
        synchronized (this) {
            closed = true;
            if (current != null) current.close();
            running = thread;
        }
        if (running != null) running.interrupt();
    }
}
