package org.bellaza.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Movement acknowledgements matched to the samples sent: {x, z, -, -, echo, revision[, cx, cz]}. */
public class MovementAcksTest {
  private final MovementAcks acks = new MovementAcks();

  @Test
  public void ackMatchesSentSample() {
    acks.sent(new float[] {12.3f, 4f, 0, 0, 1, 2}, 1000);
    acks.sent(new float[] {12.5f, 4f, 0, 0, 1, 2}, 1100);
    MovementAcks.Ack exact = acks.ack(12.5f, 4f, 1, 2, 1250);
    assertEquals(0f, exact.correctionX, 1e-4f);
    assertEquals(150, exact.rtt);
    assertTrue("the matched sample and older ones are dropped", acks.pending.isEmpty());

    // No exact match: the oldest sample with the same echo, here behind one with another echo,
    // corrected by the difference plus the correction it carried; its round trip is not known.
    acks.sent(new float[] {9f, 4f, 0, 0, 4, 2}, 1900);
    acks.sent(new float[] {12.3f, 4f, 0, 0, 1, 2, 0.5f, 0}, 2000);
    MovementAcks.Ack nearest = acks.ack(13f, 4f, 1, 2, 2100);
    assertEquals(1.2f, nearest.correctionX, 1e-4f);
    assertEquals(-1, nearest.rtt);

    // Two samples at the same place: matched, but the round trip is ambiguous.
    acks.sent(new float[] {1f, 1f, 0, 0, 3, 2}, 3000);
    acks.sent(new float[] {1f, 1f, 0, 0, 3, 2}, 3050);
    assertEquals(-1, acks.ack(1f, 1f, 3, 2, 3100).rtt);
  }

  @Test
  public void otherRevisionsAndStaleSamplesGiveNoAck() {
    acks.sent(new float[] {5f, 5f, 0, 0, 1, 2}, 1000);
    assertNull(acks.ack(5f, 5f, 1, 3, 1100));
    assertTrue(acks.pending.isEmpty());

    acks.sent(new float[] {5f, 5f, 0, 0, 1, 3}, 2000);
    assertNull(acks.ack(6f, 5f, 1, 3, 12_001));
    assertTrue(acks.pending.isEmpty());
  }
}
