/*
 * Encodes a short display list by hand in little-endian bytes and replays it with
 * DisplayListPlayer onto a 20 by 20 bitmap, then samples pixels and the player's trace. The
 * helpers write rectangles and a full paint block, so any change in the player's field order shows
 * up as wrong pixels or an exception.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A display list replayed onto a Canvas. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayListPlayerTest {
  /**
   * One shared buffer per test; only the bytes up to its position are played.
   */
  private final ByteBuffer out = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);

  private ByteBuffer rect(float left, float top, float right, float bottom) {
    return out.putFloat(left).putFloat(top).putFloat(right).putFloat(bottom);
  }

  /** A plain fill paint block: no font, shadow, filter or shader. */
  private void paint(int color) {
    // Fills every field of the block with neutral values; the zero int is the empty font name.
    out.putInt(Paint.ANTI_ALIAS_FLAG).putInt(color).put((byte) Paint.Style.FILL.ordinal())
        .putFloat(1).putFloat(4).putFloat(12).putInt(0)   // stroke width, miter, text size, font ""
        .put(new byte[5])                                  // bold, align, cap, join, fake bold
        .putFloat(0).putFloat(1).putFloat(0)               // skew, scale x, spacing
        .putFloat(0).putFloat(0).putFloat(0).putInt(0)     // shadow
        .put((byte) 0).put((byte) 0);                      // color filter, shader
  }

  @Test
  public void replaysCommandsOntoCanvas() {
    Bitmap green = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
    green.eraseColor(Color.GREEN);
    DisplayListPlayer player = new DisplayListPlayer(new DisplayListPlayer.Bitmaps(), null);
    // The bitmap is registered first and the list refers to it only by the returned id.
    int id = player.bitmaps.put(green);

    out.put((byte) DisplayListPlayer.DRAW_COLOR).putInt(Color.BLUE).put((byte) PorterDuff.Mode.SRC.ordinal());
    out.put((byte) DisplayListPlayer.SAVE);
    out.put((byte) DisplayListPlayer.TRANSLATE).putFloat(5).putFloat(5);
    out.put((byte) DisplayListPlayer.DRAW_RECT);
    rect(0, 0, 5, 5);
    paint(Color.RED);
    out.put((byte) DisplayListPlayer.RESTORE);
    out.put((byte) DisplayListPlayer.DRAW_BITMAP_RECT).putInt(id).put((byte) 0);
    rect(10, 0, 14, 4).put((byte) 0);

    Bitmap target = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
    player.trace = new StringBuilder();
    // The trace is switched on before playing; copying up to the position drops the unused tail of
    // the 512-byte buffer.
    player.play(new Canvas(target), Arrays.copyOf(out.array(), out.position()));
    assertEquals(Color.BLUE, target.getPixel(0, 0));
    // The rectangle 0..5 is drawn after translating by 5, so it covers 5..10 and (7, 7) is red;
    // after restore the bitmap lands at 10..14 unshifted, so (11, 1) is green and (12, 12) keeps
    // the blue fill.
    assertEquals(Color.RED, target.getPixel(7, 7));
    assertEquals(Color.BLUE, target.getPixel(12, 12));
    assertEquals(Color.GREEN, target.getPixel(11, 1));
    // One trace line per command in order; with both flag bytes zero the bitmap line shows only
    // the destination rectangle.
    assertEquals("21\n1\n5\n11 RectF(0.0, 0.0, 5.0, 5.0)\n3\n18 bm1 dstRectF(10.0, 0.0, 14.0, 4.0)\n",
        player.trace.toString());

    // An unknown command byte stops playback with an exception.
    assertThrows(IllegalStateException.class, () -> player.play(new Canvas(target), new byte[] {99}));
  }
}
