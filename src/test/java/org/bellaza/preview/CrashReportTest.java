package org.bellaza.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;
import java.util.zip.ZipInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The previous run's crash report. Its own instrumentation config gives it its own sandbox, so
 * CrashLog starts fresh as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.bellaza.preview.CrashLog")
public class CrashReportTest {
  private Thread.UncaughtExceptionHandler handler;

  @Before public void keepHandler() { handler = Thread.getDefaultUncaughtExceptionHandler(); }
  @After public void restoreHandler() { Thread.setDefaultUncaughtExceptionHandler(handler); }

  private static <T> T await(Supplier<T> value) throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      T found = value.get();
      if (found != null) return found;
      Thread.sleep(10);
    }
    throw new AssertionError("timed out");
  }

  private static String text(View view) {
    if (view instanceof TextView) return ((TextView) view).getText().toString();
    StringBuilder all = new StringBuilder();
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(text(((ViewGroup) view).getChildAt(i)));
    return all.toString();
  }

  @Test
  public void afterACrashTheNextStartOffersTheReportAndSharesItsZip() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "crash-java.txt"))) {
      out.write("MobileKO Java failure\njava.lang.IllegalStateException: boom\n".getBytes(StandardCharsets.UTF_8));
    }
    Activity activity = Robolectric.buildActivity(CppLoginActivity.class).setup().get();
    AlertDialog dialog = await(ShadowAlertDialog::getLatestAlertDialog);
    assertEquals("Hata tanı raporu", shadowOf(dialog).getTitle().toString());
    assertTrue(text(shadowOf(dialog).getView()).contains("IllegalStateException: boom"));

    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("boom"));

    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Intent chooser = await(() -> shadowOf(activity).getNextStartedActivity());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    assertEquals("org.bellaza.preview.diagnostics", uri.getAuthority());
    Robolectric.setupContentProvider(DiagnosticsProvider.class, uri.getAuthority());
    try (ZipInputStream zip = new ZipInputStream(app.getContentResolver().openInputStream(uri))) {
      assertEquals("REPORT.txt", zip.getNextEntry().getName());
      assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("boom"));
    }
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
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }
}
