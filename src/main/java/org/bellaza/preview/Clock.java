/*
 * The one clock the session and combat state share. now() is a monotonic count of seconds, used
 * for every deadline, cooldown and expiry that the state classes keep as doubles; only
 * differences between two readings mean anything. millis() is wall-clock time in epoch
 * milliseconds, for values the server sends as epoch seconds, such as item expirations.
 */
package org.bellaza.preview;

final class Clock {
    private Clock() {}

    /**
     * Seconds on a monotonic clock that does not jump when the device time is changed.
     */
    static double now() { return System.nanoTime() / 1e9; }

    /**
     * Epoch milliseconds; millis() / 1000 is compared with server epoch seconds.
     */
    static long millis() { return System.currentTimeMillis(); }
}
