/*
 * Checks that MobilePatch.check refuses bad or unsafe updates with an exact message. refused also
 * checks that PatchAssets' disk root is the same after each refusal as before it. setUp reinstalls
 * build 2 through MobilePatchTest's helpers, so every test starts from the same package and a
 * reloaded data root. Each case republishes the latest release on the shared UpdateServer and then
 * calls refused.
 */
package org.bellaza.preview;

import static org.bellaza.preview.MobilePatchTest.NONE;
import static org.bellaza.preview.MobilePatchTest.apk;
import static org.bellaza.preview.MobilePatchTest.info;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.Signature;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import org.bellaza.preview.stubs.UpdateServer;
import org.bellaza.preview.stubs.UpdateServer.Build;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The refusals the update check makes; each leaves the data pointer and the package alone. */
@RunWith(RobolectricTestRunner.class)
public class MobilePatchRefusalTest {
  /**
   * A single data file, used where a release must carry content.
   */
  static final Map<String, byte[]> ONE_FILE = Map.of("catalog.json", "{}".getBytes(StandardCharsets.UTF_8));
  final Context context = RuntimeEnvironment.getApplication();
  UpdateServer server;

  @Before
  public void setUp() throws Exception {
    server = UpdateServer.shared();
    MobilePatchTest.installBuild2(context);
  }

  /**
   * Reads the root first so it can be compared after the refused check.
   */
  void refused(Context on, String message) throws Exception {
    String root = PatchAssets.diskRoot(context);
    try {
      MobilePatch.check(on, text -> { }, () -> { });
      // Reached only if the check returned normally, which fails the test.
      fail("accepted: " + message);
    } catch (Exception refused) {
      // The exception message must match exactly, trailing full stop included.
      assertEquals(message, refused.getMessage());
    }
    assertEquals(root, PatchAssets.diskRoot(context));
  }

  void refused(String message) throws Exception { refused(context, message); }

  /** A device whose storage has 1 MiB left. */
  Context full() {
    return new ContextWrapper(context) {
      @Override public File getFilesDir() { return small(super.getFilesDir()); }
      @Override public File getCacheDir() { return small(super.getCacheDir()); }
      // The File keeps the real path but reports 1 << 20 = 1,048,576 bytes usable, for both the
      // files and the cache directory.
      File small(File dir) { return new File(dir.getPath()) { @Override public long getUsableSpace() { return 1 << 20; } }; }
    };
  }

  @Test
  public void refusals() throws Exception {
    server.publish(3, "Sürüm 3", ONE_FILE, List.of(), new Build(2, apk(2)), NONE, NONE);
    // The verifying public key comes from this property. It is swapped for a freshly made 2048-bit
    // RSA key, and the finally block puts the old value back so later cases verify again.
    String key = System.getProperty("preview.patch.key");
    KeyPairGenerator other = KeyPairGenerator.getInstance("RSA");
    other.initialize(2048);
    System.setProperty("preview.patch.key",
        Base64.getEncoder().encodeToString(other.generateKeyPair().getPublic().getEncoded()));
    try {
      refused("Güncelleme imzası doğrulanamadı.");
    } finally {
      System.setProperty("preview.patch.key", key);
    }

    // Low space refuses both a data release and, below, a new build 4 package. Only the first
    // message ends with a full stop.
    refused(full(), "Güncelleme için yeterli boş alan yok.");
    server.publish(3, "Sürüm 3", Map.of(), List.of(), new Build(4, apk(4)), NONE, NONE);
    refused(full(), "Güncelleme için yeterli boş alan yok");

    // The message names the data file the check would not accept.
    server.publish(3, "Sürüm 3", Map.of("notes.exe", new byte[] {1}), List.of(), new Build(2, apk(2)), NONE, NONE);
    refused("Desteklenmeyen veri dosyası: notes.exe");
    // catalog.json is both published and listed as deleted.
    server.publish(3, "Sürüm 3", ONE_FILE, List.of("catalog.json"), new Build(2, apk(2)), NONE, NONE);
    refused("Çakışan veri kaydı.");
    // A delta base equal to build 2, which is both installed and the target.
    server.publish(3, "Sürüm 3", Map.of(), List.of(), new Build(2, apk(2)), List.of(new Build(2, apk(2))), NONE);
    refused("Geçersiz fark tabanı");

    // A package signed by someone else is not offered.
    server.publish(3, "Sürüm 3", Map.of(), List.of(), new Build(4, apk(4)), NONE, NONE);
    // Archive info for the cached package reports a signer other than SIGNER, so the identity
    // check fails.
    shadowOf(context.getPackageManager()).setPackageArchiveInfo(
        new File(context.getCacheDir(), "verified-update.apk").getPath(),
        info(context.getPackageName(), 4, new Signature("3082010aa0030201")));
    refused("APK kimliği veya imzası uyuşmuyor.");

    // Once release 3 is accepted, an older list is refused.
    server.publish(3, "Sürüm 3", Map.of(), List.of(), new Build(2, apk(2)), NONE, NONE);
    // Release 3 with the installed build needs nothing, and its number is kept. The later release
    // 2 is then older.
    assertEquals(MobilePatch.NONE, MobilePatch.check(context, text -> { }, () -> { }).action);
    server.publish(2, "Sürüm 2", Map.of(), List.of(), new Build(2, apk(2)), NONE, NONE);
    refused("Eski güncelleme listesi alındı. Yeniden dene.");
  }
}
