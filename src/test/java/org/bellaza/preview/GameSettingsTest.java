/*
 * Opens the settings dialog on a bare activity with native graphics and finds its OptionsView. It
 * then drives the SettingsPane by drawing first and sending synthetic touches, or by setting pane
 * fields directly. It checks the stored preferences and the native calls ShadowNativeWorld
 * records.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import org.bellaza.preview.stubs.ShadowNativeWorld;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameSettingsTest {
  /**
   * Depth first, in child order, checking the view itself first. It returns the first match or
   * null, and ignores visibility.
   */
  private static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), type);
      if (found != null) return found;
    }
    return null;
  }

  // Drawing records the controls that the next touch looks up.
  private static void draw(View view, int width, int height) {
    // Exact specs force the view to the given size before layout and drawing.
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, width, height);
    view.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
  }

  // Taps at a point of the pane's 260 x 390 space; the pane sits at (155, 60) scaled 305/260.
  private static void tap(GameSettings.OptionsView view, float paneX, float paneY) {
    draw(view, 480, 475);
    // Only x is scaled by 305/260, while y just adds 60. (130, 209) lands at (307.5, 269).
    touch(view, 155 + paneX * 305 / 260f, 60 + paneY);
  }

  private static void touch(View view, float x, float y) {
    long now = SystemClock.uptimeMillis();
    // Down and up share one time and point, which acts as a tap.
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
      view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  @Test
  public void settingsDialogChangesStoredValuesAndTheRenderer() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    Dialog dialog = GameSettings.show(activity, new GameAudio(activity));
    assertTrue(dialog.isShowing());
    GameSettings.OptionsView view = find(dialog.getWindow().getDecorView(), GameSettings.OptionsView.class);
    SettingsPane pane = view.pane;
    SharedPreferences prefs = GameSettings.prefs(activity);

    // Every tab and sub-page draws from its shipped studio screen.
    for (int tab = 0; tab < 10; tab++) { pane.tab = tab; draw(view, 480, 475); }
    // The detail flags open sub-pages on tabs 0, 2, 3 and 9, which must draw as well.
    pane.capeDetails = pane.clothingDetails = pane.lightingDetails = pane.perfDetails = true;
    for (int tab : new int[] {0, 2, 3, 9}) { pane.tab = tab; draw(view, 480, 475); }

    // The graphics tab's dynamic resolution toggle reaches the renderer.
    pane.tab = 0; pane.perfDetails = false;
    ShadowNativeWorld.calls.clear();
    tap(view, 130, 209);
    assertFalse(prefs.getBoolean("dynamic-resolution", true));
    assertTrue(ShadowNativeWorld.calls.contains("crowdQuality 40 30 48 30 18 false"));

    // The tab list switches to sound (its ninth entry), where the music slider stores 75.
    draw(view, 480, 475);
    // The row at y = 58 + 8 * 40 + 18 = 396 is the ninth list entry. It sets tab 5, so list order
    // differs from tab numbers.
    touch(view, 70, 58 + 8 * 40 + 18);
    assertEquals(5, pane.tab);
    tap(view, 191, 125);
    assertEquals(75, prefs.getInt("music", 50));
    tap(view, 130, 16);
    assertTrue(prefs.getBoolean("mute", false));

    // Ultra asks first; the confirmation's yes applies it.
    pane.tab = 0;
    ShadowNativeWorld.calls.clear();
    // The ultra tap only opens a confirmation. Sunlight stays unset until its yes.
    tap(view, 197, 368);
    assertNotNull(pane.ultraConfirm);
    assertFalse(prefs.getBoolean("sunlight", false));
    StudioMessagePanel panel = pane.ultraPanel;
    // The panel is laid out by hand to 360 by 180, so the touch at (100, 144) has a layout to hit.
    panel.layout(0, 0, 360, 180);
    touch(panel, 100, 144);
    assertTrue(prefs.getBoolean("sunlight", false));
    assertEquals(2, prefs.getInt("shadows", 0));
    assertTrue(ShadowNativeWorld.calls.contains("environment true true true false 2 false 0"));
    // The confirmation is only cleared once queued main-looper work runs.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(pane.ultraConfirm);
  }
}
