/*
 * Exercises LoadingScreen on one Activity set up under Robolectric, with the main looper driven by
 * hand. A state handed from one screen to the next keeps its highest progress and clamps at 100.
 * The cover dialog reports a full frame only after the looper has run past a progress of 100. A
 * failure brings its own action while Back leaves once. Nothing the screen posts runs until a test
 * calls frame.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The loading cover's conditions: progress only rises, it lifts only after a frame at 100, and a failure's action runs once. */
@RunWith(RobolectricTestRunner.class)
public class LoadingScreenTest {
  /**
   * JUnit makes a new instance for each test, so each test gets a fresh, resumed Activity to host
   * the cover dialog.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  private void frame() {
    // Runs the paused main looper's work that is due within 50 ms, which these tests treat as one
    // drawn frame.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
  }

  @Test
  public void handedStateContinuesAndNeverLowers() {
    LoadingScreen login = new LoadingScreen(activity);
    login.progress(15, "Karakter hazırlanıyor…");
    // The second screen starts from the first's state, so 5 is below the carried 15 and is dropped
    // while the text still changes.
    LoadingScreen world = new LoadingScreen(activity, login.state);
    world.progress(5, "Sahne yükleniyor…");
    assertEquals(15, world.state.progress);
    assertEquals("Sahne yükleniyor…", world.state.text);
    // 140 is clamped to 100.
    world.progress(140, "Hazır");
    assertEquals(100, world.state.progress);
  }

  @Test
  public void coverLiftsOnlyAfterAFrameAtFullProgress() {
    LoadingScreen screen = new LoadingScreen(activity);
    Dialog cover = LoadingScreen.cover(activity, screen, () -> {});
    assertTrue(cover.isShowing());
    screen.progress(95, "Görüntü hazırlanıyor…");
    frame();
    assertFalse(screen.fullFrameShown());
    screen.progress(100, "Hazır");
    // Reaching 100 is not yet enough: the flag waits for a frame run after it.
    assertFalse(screen.fullFrameShown());
    frame();
    assertTrue(screen.fullFrameShown());
  }

  @Test
  public void backLeavesOnceAndAFailureTakesItsOwnAction() {
    AtomicInteger left = new AtomicInteger(), failed = new AtomicInteger();
    LoadingScreen screen = new LoadingScreen(activity);
    Dialog cover = LoadingScreen.cover(activity, screen, left::incrementAndGet);
    screen.failed("Arazi okunamadı", failed::incrementAndGet);
    // After the failure, progress reports no longer count, so this 100 leaves progress at 0.
    screen.progress(100, "Hazır");
    assertEquals(0, screen.state.progress);
    cover.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    cover.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertEquals(1, failed.get());
    assertEquals(1, left.get());
    // Two Backs ran each action exactly once; a third leaves the leave count at 1.
    cover.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertEquals(1, left.get());
  }
}
