/*
 * Builds a patch home in a temporary folder and checks that PatchSnapshots.roots and copyRoots
 * list canonical snapshot paths newest first, joined by newlines.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Snapshot roots picked under a patch home, newest first. */
public class PatchSnapshotsTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private static String paths(File home, String... names) throws Exception {
    StringBuilder out = new StringBuilder();
    // Joins canonical paths under home with "\n", the form both listing methods return.
    for (String name : names) out.append(out.length() == 0 ? "" : "\n").append(new File(home.getCanonicalFile(), name).getPath());
    return out.toString();
  }

  @Test
  public void picksCompleteRootsUpToTheVersionNewestFirst() throws Exception {
    File home = PatchSnapshots.home(folder.getRoot(), false);
    // All five get a "complete" marker; "05-1" is written with a leading zero.
    for (String name : new String[] {"3-7", "5-2", "6-1", "5-9", "05-1"}) {
      new File(home, name).mkdirs();
      Files.createFile(new File(home, name + "/complete").toPath());
    }
    new File(home, "4-4").mkdirs();  // no "complete" marker
    Files.createSymbolicLink(new File(home, "2-1").toPath(), new File(home, "3-7").toPath());
    Files.createFile(new File(home, "1-1").toPath());
    // With version 5, roots keeps 5-9, 5-2 and 3-7; 6-1, 05-1, the unmarked 4-4, the symlink 2-1
    // and the plain file 1-1 are left out.
    assertEquals(paths(home, "5-9", "5-2", "3-7"), PatchSnapshots.roots(home, 5));
    // copyRoots also lists 4-4, which has no marker.
    assertEquals(paths(home, "5-9", "5-2", "4-4", "3-7"), PatchSnapshots.copyRoots(home, 5));
    // A home that does not exist gives an empty string.
    assertEquals("", PatchSnapshots.roots(new File(folder.getRoot(), "none"), 5));
  }
}
