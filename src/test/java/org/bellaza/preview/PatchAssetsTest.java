/*
 * Checks PatchAssets under Robolectric: a name is read from the bundled assets until a pointer
 * file names a complete snapshot under the patch home; then that snapshot's files win and its
 * .deleted markers hide names. The active root is cached in a static field, so the test clears it
 * by reflection before each switch. Malformed paths are refused with one IOException message.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PatchAssetsTest {
  private static String read(InputStream in) throws IOException {
    // Reads the whole stream as UTF-8 and closes it.
    try (in) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
  }

  private static void write(File file, String text) throws IOException {
    // Creates the parent folders so nested snapshot files can be written.
    file.getParentFile().mkdirs();
    try (FileWriter out = new FileWriter(file)) { out.write(text); }
  }

  @Test
  public void opensBundledThenPatchedAndHidesDeleted() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    String bundled = read(PatchAssets.open(context, "catalog.json"));
    assertTrue(bundled.startsWith("{"));
    // The active root is cached for the process; the sandbox keeps statics between tests.
    java.lang.reflect.Field cached = PatchAssets.class.getDeclaredField("cached");
    cached.setAccessible(true);
    // Cleared before the snapshot is written, so no root cached by an earlier test is used.
    cached.set(null, null);

    File home = PatchAssets.home(context);
    // An empty "complete" file marks snapshot 1-2 as usable; the pointer below names it with a
    // trailing newline.
    write(new File(home, "1-2/complete"), "");
    write(new File(home, "1-2/catalog.json"), "patched");
    write(new File(home, "1-2/.deleted/quest_menu.json"), "");
    write(PatchAssets.pointer(context), "1-2\n");
    // Cleared again so the next open reads the new pointer.
    cached.set(null, null);
    assertEquals("patched", read(PatchAssets.open(context, "catalog.json")));
    try {
      PatchAssets.open(context, "quest_menu.json");
      fail("a .deleted marker hides the file");
    } catch (FileNotFoundException expected) { }
  }

  @Test
  public void refusesUnsafePaths() {
    Context context = RuntimeEnvironment.getApplication();
    // A parent reference, an empty segment, a trailing slash, an absolute path and a backslash
    // each fail with the same message.
    for (String path : new String[] {"../x", "a//b", "dir/", "/abs", "a\\b"}) {
      try {
        PatchAssets.open(context, path);
        fail(path);
      } catch (IOException expected) {
        assertEquals("Geçersiz veri yolu.", expected.getMessage());
      }
    }
  }
}
