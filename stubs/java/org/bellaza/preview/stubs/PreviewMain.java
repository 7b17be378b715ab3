/*
 * The program's start outside of mvn test: a plain main that runs PreviewApp (the launcher under
 * Robolectric against the server stand-ins) through JUnitCore and exits with its result.
 */
package org.bellaza.preview.stubs;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class PreviewMain {
  private PreviewMain() {}

  public static void main(String[] args) {
    // args: [millis] [out.png]  (handed on as system properties; the sandbox shares them)
    if (args.length > 0) System.setProperty("preview.millis", args[0]);
    if (args.length > 1) System.setProperty("preview.out", args[1]);
    Result r = new JUnitCore().run(PreviewApp.class);
    for (Failure f : r.getFailures()) {
      System.err.println(f.getTrace());
    }
    System.out.println("PreviewMain: " + (r.wasSuccessful() ? "OK" : "FAILED"));
    System.exit(r.wasSuccessful() ? 0 : 1);
  }
}
