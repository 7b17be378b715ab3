/*
 * Not a test (its name matches none of surefire's include patterns): the Robolectric-hosted
 * "device" that PreviewMain runs through JUnitCore. It brings up the game-server and update-server
 * stand-ins (the update server publishing a release for the installed build, so the check finds it
 * current), points preview.host at 127.0.0.1, starts the manifest's launcher activity and lets its
 * main looper run until the launcher settles ("Update Completed" or its failure state) or the
 * time limit passes. It prints the status line and saves what the window shows.
 */
package org.bellaza.preview.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class PreviewApp {
  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    GameServer servers = new GameServer().start();
    int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
    UpdateServer.shared().publish(1, "Sürüm 1", Map.of(), List.of(),
        new UpdateServer.Build(installed, new byte[] {1}), List.of(), List.of());
    System.setProperty("preview.host", GameServer.HOST);

    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    if (launch == null) throw new IllegalStateException("no launcher activity in the manifest");
    Class<? extends Activity> cls =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(cls, launch).setup().get();

    // The launcher's status is its one plain TextView, beside the progress bar.
    long deadline = System.currentTimeMillis() + Long.getLong("preview.millis", 30_000);
    View decor = activity.getWindow().getDecorView();
    String status = "";
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      ProgressBar bar = find(decor, ProgressBar.class);
      TextView line = bar == null ? null : find(bar.getParent() instanceof View
          ? (View) bar.getParent() : decor, TextView.class);
      status = line == null ? "" : line.getText().toString();
      CharSequence failure = bar == null ? null : bar.getContentDescription();
      if (status.startsWith("Update Completed")
          || failure != null && failure.toString().endsWith("Yeniden denemek için dokun.")) break;
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

    Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bmp));
    File out = new File(System.getProperty("preview.out", "target/preview/screen.png"));
    out.getAbsoluteFile().getParentFile().mkdirs();
    try (FileOutputStream fos = new FileOutputStream(out)) {
      bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
    }
    System.out.println("PreviewApp: status \"" + status + "\"");
    System.out.println("PreviewApp: ran " + cls.getName() + " of " + app.getPackageName()
        + "; screen " + bmp.getWidth() + "x" + bmp.getHeight() + " -> " + out);
    servers.close();
  }

  /** The first view of the type, depth first, that is not a Button (for TextView). */
  private static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view) && !(view instanceof Button)) return type.cast(view);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = find(group.getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }
}
