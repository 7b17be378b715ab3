/*
 * Runs ReconnectLoop with lambda attempts and a listener that counts down latches: ended when the
 * loop is denied, exhausted or hands over a session, waiting when a retry has been scheduled. Each
 * test waits on a latch for up to five seconds, then reads the loop's tries, error and flags. A
 * last test checks the delay schedule.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.SocketException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reconnect: retryable failures are tried again, Denied and other failures end the loop, close stops it. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectLoopTest {
  /**
   * Volatile because the listener's ready callback writes it while the test thread reads it.
   */
  private volatile WorldSession ready;
  private final CountDownLatch ended = new CountDownLatch(1), waiting = new CountDownLatch(1);
  private ReconnectLoop loop;

  private ReconnectLoop start(ReconnectLoop.Attempt attempt) {
    loop = new ReconnectLoop(attempt, new ReconnectLoop.Listener() {
      @Override public void changed() {
        // changed fires on each state change; the loop's flags decide which latch it releases.
        if (loop.denied || loop.exhausted) ended.countDown();
        else if (loop.retryAt > 0) waiting.countDown();
      }
      @Override public void ready(WorldSession session, KoConnection.Operation operation) {
        ready = session;
        ended.countDown();
      }
    });
    loop.start();
    return loop;
  }

  @Test
  public void retryableFailureIsTriedAgainUntilASessionIsReady() throws Exception {
    // The session's null arguments are passed as they stand; it serves only as an identity for
    // assertSame.
    WorldSession session = new WorldSession(null, "account", null);
    AtomicInteger calls = new AtomicInteger();
    // The first attempt throws a SocketException, which is retried; the second returns the
    // session, so tries ends at 2 and error keeps the failed try's message.
    start(operation -> {
      if (calls.incrementAndGet() == 1) throw new SocketException("Connection reset");
      return session;
    });
    assertTrue(ended.await(5, TimeUnit.SECONDS));
    assertSame(session, ready);
    assertEquals(2, loop.tries);
    assertEquals("Connection reset", loop.error);
  }

  @Test
  public void deniedEndsTheLoopAtOnce() throws Exception {
    // Denied ends the loop after the first try without marking it exhausted.
    start(operation -> { throw new ReconnectContext.Denied("Tekrar giriş yap."); });
    assertTrue(ended.await(5, TimeUnit.SECONDS));
    assertTrue(loop.denied);
    assertFalse(loop.exhausted);
    assertEquals(1, loop.tries);
  }

  @Test
  public void anyOtherFailureExhaustsTheLoop() throws Exception {
    // An IOException other than a SocketException marks the loop exhausted after one try.
    start(operation -> { throw new IOException("Geçersiz reconnect yanıtı."); });
    assertTrue(ended.await(5, TimeUnit.SECONDS));
    assertTrue(loop.exhausted);
    assertEquals(1, loop.tries);
  }

  @Test
  public void closeStopsTheWaitBeforeTheNextTry() throws Exception {
    start(operation -> { throw new SocketException("Network unreachable"); });
    // Once the first failure schedules a retry, close() is called; the 1.5 s sleep is longer than
    // delay(1) of 1000 ms, so a second try would have run without close().
    assertTrue(waiting.await(5, TimeUnit.SECONDS));
    loop.close();
    Thread.sleep(1_500);
    assertEquals(1, loop.tries);
    assertNull(ready);
  }

  @Test
  public void waitsGrowToFifteenSeconds() {
    // The wait is 1 s at the first try and 8 s at the fourth, and from the fifth on it stays at 15
    // s.
    assertEquals(1_000, ReconnectLoop.delay(1));
    assertEquals(8_000, ReconnectLoop.delay(4));
    assertEquals(15_000, ReconnectLoop.delay(5));
    assertEquals(15_000, ReconnectLoop.delay(9));
  }
}
