/*
 * Exercises crash reporting end to end under Robolectric: an uncaught exception in one
 * LoginActivity run is offered in a dialog on the next start, copied to the clipboard and shared
 * as a zip through DiagnosticsProvider. The main looper and Choreographer are driven by hand, so
 * await polls a condition while advancing virtual time, and text flattens a dialog's view tree for
 * substring checks. A second test opens the diagnostics dialog directly, and a third checks
 * CrashExitPolicy's decisions from plain numbers.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Supplier;
import java.util.zip.ZipInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The previous run's crash report. Its own instrumentation config gives it its own sandbox, so
 * CrashLog starts fresh as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.bellaza.preview.CrashLog")
public class CrashReportTest {
  /**
   * Default handler found before each test, put back afterwards so the one installed here does not
   * reach other tests.
   */
  private Thread.UncaughtExceptionHandler handler;

  // Frames (and the layout passes that hold back posted work until they run) come only as the
  // test moves the clock: run() moves it by 20 ms.
  // CrashLog.init (run by LoginActivity) installs a process-wide handler; the test JVM gets its own back.
  @Before public void setUp() {
    ShadowChoreographer.setPaused(true);
    handler = Thread.getDefaultUncaughtExceptionHandler();
  }
  @After public void restoreHandler() { Thread.setDefaultUncaughtExceptionHandler(handler); }

  private static void run() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); }

  /**
   * Polls up to 500 times, each time advancing the main looper by 20 ms of virtual time and also
   * sleeping 10 ms of real time; the first non-null value is returned, so conditions are written
   * as value-or-null suppliers. That is about 10 s virtual and 5 s real before the AssertionError.
   */
  private static <T> T await(Supplier<T> value) throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      run();
      T found = value.get();
      if (found != null) return found;
      Thread.sleep(10);
    }
    throw new AssertionError("timed out");
  }

  /**
   * Depth-first concatenation of every TextView text under a view, with no separator; other leaf
   * views add nothing.
   */
  private static String text(View view) {
    if (view instanceof TextView) return ((TextView) view).getText().toString();
    StringBuilder all = new StringBuilder();
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(text(((ViewGroup) view).getChildAt(i)));
    return all.toString();
  }

  @Test
  public void aCrashInOneRunIsOfferedOnTheNextLoginStartAndSharedAsAZip() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // The crashing process's own end: the handler CrashLog chains to.
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {});
    ActivityController<LoginActivity> first = Robolectric.buildActivity(LoginActivity.class).setup();
    // Waits for the session file written by the first run, so its diagnostics setup is done before
    // the crash.
    await(() -> new File(app.getFilesDir(), "diagnostics/session.properties").exists() ? true : null);
    Thread crash = new Thread(() -> { throw new IllegalStateException("boom"); });
    crash.start();
    // The uncaught-exception handler runs on the crashing thread itself, so after join it has
    // finished before the activity is torn down.
    crash.join();
    first.pause().stop().destroy();

    // The next start is a new process, in which CrashLog has not run yet.
    Field ready = CrashLog.class.getDeclaredField("ready");
    ready.setAccessible(true);
    // Resetting the static flag by reflection lets the second LoginActivity run CrashLog's setup
    // again as a fresh process would.
    ready.set(null, false);
    Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    AlertDialog dialog = await(ShadowAlertDialog::getLatestAlertDialog);
    assertEquals("Hata tanı raporu", shadowOf(dialog).getTitle().toString());
    assertTrue(text(shadowOf(dialog).getView()).contains("IllegalStateException: boom"));

    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("boom"));

    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Intent chooser = await(() -> shadowOf(activity).getNextStartedActivity());
    // The chooser wraps the actual share intent, whose stream URI names the provider authority.
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    assertEquals("org.bellaza.preview.diagnostics", uri.getAuthority());
    // The provider has to be registered under that authority before the content resolver can open
    // the URI.
    Robolectric.setupContentProvider(DiagnosticsProvider.class, uri.getAuthority());
    // Read whole and left open: closing the descriptor needs java.io opened to Robolectric.
    byte[] shared = app.getContentResolver().openInputStream(uri).readAllBytes();
    ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(shared));
    assertEquals("REPORT.txt", zip.getNextEntry().getName());
    assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("boom"));
    // The crash text file is gone once it has been shown, so the report appears on one start only.
    assertFalse("the crash text is used once", new File(app.getFilesDir(), "crash-java.txt").exists());
  }

  @Test
  public void showDiagnosticsOpensTheReportAndClosingItEndsTheActivity() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    CrashLog.showDiagnostics(activity);
    AlertDialog dialog = await(ShadowAlertDialog::getLatestAlertDialog);
    assertEquals("Tanı raporu", shadowOf(dialog).getTitle().toString());
    assertNotNull(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    assertTrue(text(shadowOf(dialog).getView()).contains("MobileKO Android diagnostic report"));
    // The negative button closes the dialog; run() gives queued work a turn before isFinishing is
    // checked.
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    run();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void exitPolicyTellsFailuresAndInterruptionsFromDeliberateEnds() {
    // Equal fourth and fifth arguments mean the exit was already seen, unless the first flag asks
    // for it; a native crash with a later fourth value is shown, and of the signalled exits status
    // 9 is hidden while 6 is shown.
    assertTrue(CrashExitPolicy.shouldShow(false, ApplicationExitInfo.REASON_CRASH_NATIVE, 11, 2000, 1000));
    assertFalse("already seen", CrashExitPolicy.shouldShow(false, ApplicationExitInfo.REASON_ANR, 0, 1000, 1000));
    assertTrue("asked for", CrashExitPolicy.shouldShow(true, ApplicationExitInfo.REASON_ANR, 0, 1000, 1000));
    assertFalse(CrashExitPolicy.shouldShow(false, ApplicationExitInfo.REASON_SIGNALED, 9, 2000, 1000));
    assertTrue(CrashExitPolicy.shouldShow(false, ApplicationExitInfo.REASON_SIGNALED, 6, 2000, 1000));
    int low = ApplicationExitInfo.REASON_LOW_MEMORY;
    // Against the passing cases: a fifth argument 121 000 past the seventh fails, as does a third
    // argument unlike the fourth, the eleventh flag set, or the user-stopped reason; with the
    // ninth flag false and the tenth true, a last argument of 40 passes and 100 fails.
    assertTrue(CrashExitPolicy.interrupted(low, 0, 42, 42, 98_500, 1_000, 100_000, 200_000, true, false, false, -1));
    assertFalse("past 120 s", CrashExitPolicy.interrupted(low, 0, 42, 42, 221_000, 1_000, 100_000, 300_000, true, false, false, -1));
    assertFalse("other process", CrashExitPolicy.interrupted(low, 0, 41, 42, 100_500, 1_000, 100_000, 200_000, true, false, false, -1));
    assertFalse("swiped away", CrashExitPolicy.interrupted(low, 0, 42, 42, 100_500, 1_000, 100_000, 200_000, true, false, true, -1));
    assertFalse("stopped by the user", CrashExitPolicy.interrupted(ApplicationExitInfo.REASON_USER_STOPPED, 0, 42, 42,
        100_500, 1_000, 100_000, 200_000, true, false, false, -1));
    assertTrue("world loading in the background", CrashExitPolicy.interrupted(low, 0, 42, 42, 100_500, 1_000, 100_000,
        200_000, false, true, false, 40));
    assertFalse(CrashExitPolicy.interrupted(low, 0, 42, 42, 100_500, 1_000, 100_000, 200_000, false, true, false, 100));
  }
}
