/*
 * Checks HudRasterizer's contract with its two callbacks: the pixel sink and the end callback. A
 * recorded Picture passed to `submit` is rasterised off the calling thread, and the sink receives
 * width, height and ARGB pixels. `close` runs the end callback and then its own completion
 * callback, and later submits are dropped. The second test holds the sink inside an upload to
 * check that the end callback waits for it.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Picture;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** HUD pictures rasterised on the worker and handed to the sink as ARGB pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HudRasterizerTest {
  @Test
  public void framesAreRasterisedToTheSink() throws Exception {
    // A synchronized list, because the sink runs on the rasteriser's worker thread.
    List<int[]> uploads = Collections.synchronizedList(new ArrayList<>());
    CountDownLatch uploaded = new CountDownLatch(1);
    boolean[] invalidated = {false}, completed = {false};
    HudRasterizer raster = new HudRasterizer((width, height, pixels) -> {
      // Records pixels 0 and 7, the first and last of the 4x2 = 8 pixels.
      uploads.add(new int[] {width, height, pixels[0], pixels[7]});
      uploaded.countDown();
    }, () -> invalidated[0] = true);

    Picture picture = new Picture();
    picture.beginRecording(4, 2).drawColor(Color.RED);
    picture.endRecording();
    raster.submit(picture, 4, 2);
    assertTrue(uploaded.await(10, TimeUnit.SECONDS));

    raster.close(() -> completed[0] = true);
    // Each round idles the main looper so that anything `close` posted there can run, for up to
    // about 5 s in total.
    for (int i = 0; i < 500 && !completed[0]; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(completed[0]);
    // The second constructor callback must have run by the time `close` completes.
    assertTrue(invalidated[0]);
    assertArrayEquals(new int[] {4, 2, Color.RED, Color.RED}, uploads.get(0));
    assertEquals(4, raster.width);
    // Zero counts as no frame published, so after one upload the value must be positive.
    assertTrue(raster.firstPublishedFrame > 0);
    assertEquals("", raster.failure);

    raster.submit(picture, 4, 2);  // ignored once closed
    assertEquals(1, uploads.size());
  }

  @Test
  public void closeEndsTheHandleOnlyAfterAnUploadInProgress() throws Exception {
    CountDownLatch uploading = new CountDownLatch(1), release = new CountDownLatch(1),
        uploaded = new CountDownLatch(1);
    AtomicBoolean ended = new AtomicBoolean(), endedDuringUpload = new AtomicBoolean();
    // The sink signals that it has entered the upload, then blocks until released.
    HudRasterizer raster = new HudRasterizer((width, height, pixels) -> {
      uploading.countDown();
      try {
        release.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException ignored) {
      }
      // Records whether the end callback had already run while the upload was still in progress.
      endedDuringUpload.set(ended.get());
      uploaded.countDown();
    }, () -> ended.set(true));
    Picture picture = new Picture();
    picture.beginRecording(4, 2).drawColor(Color.RED);
    picture.endRecording();
    raster.submit(picture, 4, 2);
    assertTrue(uploading.await(10, TimeUnit.SECONDS));

    // `close` runs on its own thread because it is expected to block while the upload is held.
    // `join(300)` gives it time to reach that point first.
    Thread closer = new Thread(() -> raster.close(() -> {}));
    closer.start();
    closer.join(300);
    release.countDown();
    assertTrue(uploaded.await(10, TimeUnit.SECONDS));
    closer.join(10_000);
    assertFalse(endedDuringUpload.get());
    // Once the upload finishes, `close` must still run the end callback.
    assertTrue(ended.get());
  }
}
