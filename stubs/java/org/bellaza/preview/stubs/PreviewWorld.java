/*
 * Not a test (its name matches none of surefire's include patterns): the README's world start,
 * run by its main through JUnitCore (mvn test-compile exec:exec@world). Under Robolectric it
 * starts the game-server stand-in, logs in and enters the world through WorldStart (the project's
 * own KoConnection and WorldSession calls, behind registerMobileIdentity), starts WorldActivity,
 * waits for the HUD and writes a picture of the screen (target/preview/world.png, or the second
 * argument).
 */
package org.bellaza.preview.stubs;

import java.io.File;
import org.bellaza.preview.WorldActivity;
import org.bellaza.preview.WorldStart;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h576dp-land-mdpi")
public class PreviewWorld {
  @Test
  public void run() throws Exception {
    try (GameServer server = new GameServer(0, 0, 0).start()) {
      WorldStart.handOver(server, "preview", "Kaan");
      ActivityController<WorldActivity> world =
          WorldStart.start(Long.getLong("preview.millis", 60_000));
      File out = WorldStart.picture(world.get(),
          new File(System.getProperty("preview.out", "target/preview/world.png")));
      System.out.println("PreviewWorld: HUD shown over the stand-in; screen -> " + out);
      world.pause().stop().destroy();
    }
  }

  /** args: [millis to wait for the HUD] [out.png] */
  public static void main(String[] args) {
    if (args.length > 0) System.setProperty("preview.millis", args[0]);
    if (args.length > 1) System.setProperty("preview.out", args[1]);
    Result r = new JUnitCore().run(PreviewWorld.class);
    for (Failure f : r.getFailures()) System.err.println(f.getTrace());
    System.out.println("PreviewWorld: " + (r.wasSuccessful() ? "OK" : "FAILED"));
    System.exit(r.wasSuccessful() ? 0 : 1);
  }
}
