/*
 * Renders HUD pictures off the main thread and hands the resulting ARGB pixels to a sink. Only the
 * newest unrendered frame is kept, and one drain task on the single worker thread keeps rendering
 * until nothing is pending. The reused bitmap and pixel buffer are touched only on that worker,
 * including by the cleanup that close queues behind any drain already running.
 */
package org.bellaza.preview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Rasterizes HUD pictures on a worker thread, then uploads the pixels to a sink. */
final class HudRasterizer {
  interface Sink {
    void upload(int width, int height, int[] pixels);
  }

  private final ExecutorService worker =
      Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "KO-HUD-raster"));
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final Sink sink;
  private final Runnable invalidate;
  private Bitmap bitmap;
  private int[] pixels;
  /**
   * Guarded by this; a newer submit overwrites it, so frames that were skipped are never drawn.
   */
  private Frame pending;
  private boolean scheduled;
  private volatile boolean closed;
  volatile int width;
  volatile int height;
  /**
   * Stays -1 until the first upload, then records NativeWorld.frameCount once.
   */
  volatile long firstPublishedFrame = -1L;
  volatile String failure = "";

  HudRasterizer() {
    final long[] handle = {NativeWorld.hudBegin()};
    sink = (width, height, pixels) -> NativeWorld.hud(handle[0], width, height, pixels);
    invalidate = () -> NativeWorld.hudEnd(handle[0]);
  }

  HudRasterizer(Sink sink, Runnable invalidate) {
    this.sink = sink;
    this.invalidate = invalidate;
  }

  synchronized void submit(Picture picture, int width, int height) {
    if (closed) return;
    pending = new Frame(picture, width, height);
    // A drain that is already queued or running will pick up the replaced frame.
    if (scheduled) return;
    scheduled = true;
    worker.execute(this::drain);
  }

  private void drain() {
    while (true) {
      final Frame frame;
      synchronized (this) {
        if (closed || pending == null) {
          // Cleared under the same lock as the empty check, so a submit that arrives afterwards
          // queues a fresh drain instead of being stranded.
          scheduled = false;
          return;
        }
        frame = pending;
        pending = null;
      }
      try {
        // Reallocates only when the size changes; a 320x80 frame needs 25600 ints.
        if (bitmap == null
            || bitmap.getWidth() != frame.width
            || bitmap.getHeight() != frame.height) {
          if (bitmap != null) bitmap.recycle();
          bitmap = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888);
          pixels = new int[frame.width * frame.height];
        }
        // Clears the last frame's pixels, which drawPicture would otherwise composite over.
        bitmap.eraseColor(Color.TRANSPARENT);
        new Canvas(bitmap).drawPicture(frame.picture);
        bitmap.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height);
        // Skips the upload when close ran while this frame was drawing. The upload holds the lock
        // that close takes before it ends the handle, so the handle is not ended mid-upload.
        synchronized (this) {
          if (!closed) {
            sink.upload(frame.width, frame.height, pixels);
            width = frame.width;
            height = frame.height;
            if (firstPublishedFrame < 0) firstPublishedFrame = NativeWorld.frameCount();
          }
        }
      } catch (Throwable throwable) {
        // Failures are recorded, and the loop moves on to the next pending frame.
        failure = String.valueOf(throwable);
        Log.e("OpenKOPreview", "HUD raster failed", throwable);
      }
    }
  }

  void close(Runnable completion) {
    synchronized (this) {
      if (closed) return;
      closed = true;
      pending = null;
    }
    invalidate.run();
    worker.execute(
        () -> {
          if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
          }
          pixels = null;
          ui.post(completion);
        });
    worker.shutdown();
  }

  private static final class Frame {
    final Picture picture;
    final int width;
    final int height;

    Frame(Picture picture, int width, int height) {
      this.picture = picture;
      this.width = width;
      this.height = height;
    }
  }
}
