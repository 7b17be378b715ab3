/*
 * Checks SessionTransfer's static slot through put, take and expire: expiring closes a transfer
 * only while it still sits in the slot, take empties the slot, and a new put closes the one it
 * replaces. Whether a transfer is open is read through its operation's check, which throws
 * IOException once closed. A second test checks that a reconnect merges PM threads whose names
 * differ only in case.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The hand-off to the world: expire closes only a transfer nobody took, and a replaced one; a
 * reconnect keeps the PM history.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTransferTest {
  private static SessionTransfer transfer() {
    // A session with null arguments and an empty operation and snapshot; nothing connects.
    return new SessionTransfer(new WorldSession(null, "account", null),
        new KoConnection.Operation(), new WorldSession.Snapshot());
  }

  private static boolean open(SessionTransfer transfer) {
    try {
      // check throws once the operation has been closed.
      transfer.operation.check();
      return true;
    } catch (IOException closed) {
      return false;
    }
  }

  @Test
  public void expiryClosesOnlyATransferNobodyTook() {
    SessionTransfer waiting = transfer();
    SessionTransfer.put(waiting);
    // Expiring the waiting transfer closes it and empties the slot, so take returns null.
    SessionTransfer.expire(waiting);
    assertFalse(open(waiting));
    assertNull(SessionTransfer.take());

    SessionTransfer taken = transfer();
    SessionTransfer.put(taken);
    assertSame(taken, SessionTransfer.take());
    // Once taken, expiring leaves the transfer open.
    SessionTransfer.expire(taken);
    assertTrue(open(taken));

    SessionTransfer replaced = transfer(), next = transfer();
    SessionTransfer.put(replaced);
    // Putting next closes replaced; next stays open and is the one taken.
    SessionTransfer.put(next);
    assertFalse(open(replaced));
    assertSame(next, SessionTransfer.take());
    assertTrue(open(next));
  }

  @Test
  public void aReconnectMergesPmThreadsWhoseNamesDifferInCase() {
    SessionUiState old = new WorldSession(null, "account", null).uiState;
    SessionUiState current = new WorldSession(null, "account", null).uiState;
    // Two messages from "Ali" and one from "ali" are merged on inherit into one thread with 3
    // unread, and reading "ALI" clears all unread.
    old.appendPm("Ali", new SessionUiState.Message("Ali", "selam"), true);
    old.appendPm("Ali", new SessionUiState.Message("Ali", "orada mısın"), true);
    current.appendPm("ali", new SessionUiState.Message("ali", "geldim"), true);
    current.inheritHistory(old);
    assertEquals(3, current.unread("Ali"));
    current.readThread("ALI");
    assertEquals(0, current.unread);
  }
}
