/*
 * Checks DiagnosticFiles' staged saves and export archives in a temporary folder. The first test
 * writes properties twice, then imitates a save cut off after the old file was moved to .bak, and
 * checks that reads fall back to the .bak and that a later save removes it; the second zips two
 * entries and checks the archive's name, place and contents.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Diagnostics saved through a staging file, read back from the .bak, and zipped for export. */
public class DiagnosticFilesTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void savedContextIsReadBackFromBakAfterInterruptedSave() throws Exception {
    File file = new File(folder.getRoot(), "diagnostics/session.properties");
    File backup = new File(file + ".bak");
    Properties values = new Properties();
    values.setProperty("zone", "21");
    DiagnosticFiles.properties(file, values);
    values.setProperty("zone", "22");
    DiagnosticFiles.properties(file, values);
    // After completed saves neither the .bak nor the .new staging file is left.
    assertFalse(backup.exists());
    assertFalse(new File(file + ".new").exists());
    assertEquals(22, DiagnosticFiles.number(DiagnosticFiles.properties(file), "zone", -1));

    // Interrupted between moving the old file aside and renaming the staged one in.
    assertTrue(file.renameTo(backup));
    // With only the .bak present, both readers still return the last saved value.
    assertEquals(22, DiagnosticFiles.number(DiagnosticFiles.properties(file), "zone", -1));
    assertTrue(DiagnosticFiles.text(file, 100).contains("zone=22"));

    DiagnosticFiles.save(file, "zone=23\n".getBytes(StandardCharsets.UTF_8));
    assertEquals("zone=23\n", DiagnosticFiles.text(file, 100));
    assertFalse(backup.exists());
  }

  @Test
  public void zipWritesAnExportArchive() throws Exception {
    Map<String, byte[]> entries = new LinkedHashMap<>();
    entries.put("session.properties", "zone=21\n".getBytes(StandardCharsets.UTF_8));
    entries.put("trace.txt", new byte[] {1, 2, 3});
    File zip = DiagnosticFiles.zip(folder.getRoot(), entries);
    // The name is mk-diag- followed by 36 hex digits and dashes, the length of a UUID string.
    assertTrue(zip.getName().matches("mk-diag-[0-9a-f-]{36}\\.zip"));
    // Exports go to diagnostic-exports under the canonical root, which then holds only this
    // archive.
    assertEquals(new File(folder.getRoot().getCanonicalFile(), "diagnostic-exports"), zip.getParentFile());
    assertEquals(1, zip.getParentFile().list().length);
    try (ZipFile archive = new ZipFile(zip)) {
      assertEquals(2, archive.size());
      assertArrayEquals(new byte[] {1, 2, 3}, archive.getInputStream(archive.getEntry("trace.txt")).readAllBytes());
    }
  }
}
