/*
 * Reads the game channel on its own daemon thread once the world has started, so frames are
 * taken off the socket as they arrive and stamped with their arrival time (movement round trips
 * are measured from it). Frames wait in a bounded queue; when it is full the reader waits, which
 * leaves the rest to TCP. The first read error ends the thread and is kept in failure; next
 * hands it to the session once the queued frames are used up. close stops the thread; closing
 * the channel is the session's part.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Background reader of the game channel. */
final class WorldInbox {
    static final int CAPACITY = 4096;
    /** How long next waits for a frame before it reports an idle turn with null. */
    static final long WAIT_MS = 100;

    static final class Frame {
        final byte[] bytes; final long receivedMs;
        Frame(byte[] bytes, long receivedMs) { this.bytes = bytes; this.receivedMs = receivedMs; }
    }

    private final LinkedBlockingQueue<Frame> frames = new LinkedBlockingQueue<>(CAPACITY);
    private final Thread reader;
    private volatile boolean closed;
    volatile Throwable failure;

    WorldInbox(KoConnection.Channel channel) {
        reader = new Thread(() -> {
            try {
                while (!closed) {
                    byte[] packet = channel.next(System.nanoTime() + 15_000_000_000L, true);
                    if (packet != null) frames.put(new Frame(packet, System.nanoTime() / 1_000_000L));
                }
            } catch (InterruptedException stopped) {
                Thread.currentThread().interrupt();
            } catch (Throwable error) {
                if (!closed) failure = error;
            }
        }, "WorldInbox");
        reader.setDaemon(true);
        reader.start();
    }

    int queuedFrames() { return frames.size(); }

    /** The next frame, or null after WAIT_MS without one; a reader failure is thrown once the queue is empty. */
    Frame next() throws IOException {
        Frame frame = frames.poll();
        if (frame != null) return frame;
        Throwable error = failure;
        if (error == null) {
            try { frame = frames.poll(WAIT_MS, TimeUnit.MILLISECONDS); }
            catch (InterruptedException stopped) { Thread.currentThread().interrupt(); throw new IOException("Dünya okuması durduruldu.", stopped); }
            if (frame != null || (error = failure) == null) return frame;
        }
        if (error instanceof IOException io) throw io;
        throw new IOException(error.getMessage() == null ? error.toString() : error.getMessage(), error);
    }

    void close() { closed = true; reader.interrupt(); }
}
