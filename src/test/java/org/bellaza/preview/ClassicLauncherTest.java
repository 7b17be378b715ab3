/*
 * Renders a ClassicLauncher inside a Robolectric activity with native graphics and checks its
 * layout and how the progress bar, status text and start button react to each state call. The
 * pixel helper lays the whole view out at a fixed 1280 by 780 and samples one bitmap pixel, so
 * each check sees the latest state drawn afresh. The calls run as setProgress, setReady, failure,
 * dataFailure, checking, and each assertion depends on what the earlier calls left behind.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClassicLauncherTest {
  /**
   * Measures exactly at 1280 by 780 before layout, so the button positions checked below come from
   * that size; a new ARGB bitmap per call keeps an earlier frame out of the sample.
   */
  private static int pixel(View view, int x, int y) {
    view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(780, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 1280, 780);
    Bitmap bitmap = Bitmap.createBitmap(1280, 780, Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap.getPixel(x, y);
  }

  @Test
  public void launcherDrawsItsArtworkAndFollowsItsStates() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ClassicLauncher launcher = new ClassicLauncher(activity, new ClassicSkin(activity));
    activity.setContentView(launcher);
    // The artwork fills the screen; the buttons sit at their design rectangles.
    int art = pixel(launcher, 10, 10);
    // A tolerance rather than an exact match: red and blue must each lie within 7 of the expected
    // value.
    assertTrue(Math.abs(Color.red(art) - 0x3a) < 8 && Math.abs(Color.blue(art) - 0x1a) < 8);
    assertEquals(536, launcher.start.getLeft());
    assertEquals(664, launcher.start.getTop());
    assertEquals(224, launcher.start.getWidth());
    assertFalse(launcher.start.isEnabled());

    // Progress fills the bar from the left; ready lights the start button.
    launcher.progress.setProgress(1000);
    launcher.setReady(true);
    assertTrue(launcher.start.isEnabled() && launcher.start.isActivated());
    assertTrue(Color.red(pixel(launcher, 546, 627)) > 150);

    launcher.failure();
    assertTrue(launcher.progress.failed);
    assertEquals("Connection failed", launcher.progress.failureText);
    assertEquals("Yeniden denemek için bara dokun.", launcher.status.getText().toString());
    assertFalse(launcher.start.isEnabled());
    // Failure paints the sampled bar pixel with one exact opaque colour, unlike the loose red
    // check on the filled bar.
    assertEquals(0xff230b0b, pixel(launcher, 546, 627));

    launcher.dataFailure();
    assertEquals("Loading failed", launcher.progress.failureText);
    assertEquals("Loading failed. Yeniden denemek için dokun.", launcher.progress.getContentDescription());

    // Checking leaves failure mode and keeps the last status text.
    launcher.checking();
    assertFalse(launcher.progress.failed);
    assertFalse(launcher.start.isEnabled());
    // This is the text dataFailure left, not the one failure set above.
    assertEquals("Veriler hazırlanamadı. Yeniden denemek için bara dokun.", launcher.status.getText().toString());
    assertTrue(Color.red(pixel(launcher, 546, 627)) > 150);
  }
}
