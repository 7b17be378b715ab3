/*
 * Runs MobilePatch.check against the shared UpdateServer for each outcome: nothing to do, or a new
 * data release staged under PatchAssets' home. A newer APK may come from cache, a single delta, a
 * delta chain or a whole download, and is then handed to the installer. setUp fakes an installed
 * build 2 by writing apk(2) to the source path and setting the package's version code and signer.
 * It then clears PatchAssets' cached root so the data pointer is read afresh. server.requested
 * lists every fetch, which shows what was reused instead of downloaded.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bellaza.preview.stubs.UpdateServer;
import org.bellaza.preview.stubs.UpdateServer.Build;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One test per job of the update check, through MobilePatch.check against the UpdateServer. */
@RunWith(RobolectricTestRunner.class)
public class MobilePatchTest {
  /**
   * Signer of the installed build and of every archive these tests accept.
   */
  static final Signature SIGNER = new Signature("30820107a003020102");
  /**
   * No delta bases or no patch chain.
   */
  static final List<Build> NONE = List.of();
  final Context context = RuntimeEnvironment.getApplication();
  /**
   * Progress texts the check reports, collected for assertions.
   */
  final List<String> texts = new ArrayList<>();
  UpdateServer server;

  /** A build's bytes: shared content with a few spots changed per version code, like an APK. */
  static byte[] apk(int code) {
    // 96 KiB from fixed seed 7, so every build shares the same base bytes.
    byte[] bytes = new byte[96 * 1024];
    new java.util.Random(7).nextBytes(bytes);
    // Build n overwrites n runs of 64 bytes at 5000, 10000, …, filled with n. apk(2) thus has two
    // runs of 2, and apk(4) four runs of 4 at 5000 to 20000.
    for (int i = 0; i < code; i++) Arrays.fill(bytes, 5000 * (i + 1), 5000 * (i + 1) + 64, (byte) code);
    return bytes;
  }

  static File write(File file, byte[] bytes) throws Exception {
    // Creates missing parent directories so nested release paths can be written.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), bytes);
    return file;
  }

  static PackageInfo info(String name, int code, Signature signer) {
    PackageInfo info = new PackageInfo();
    info.packageName = name;
    info.versionCode = code;
    info.signatures = new Signature[] {signer};
    return info;
  }

  @Before
  public void setUp() throws Exception {
    server = UpdateServer.shared();
    installBuild2(context);
  }

  /** The installed build 2 at a real path, and the active data root as a fresh process sees it. */
  static void installBuild2(Context context) throws Exception {
    // The installed bytes sit next to the data directory, and sourceDir points there so the check
    // can read the installed package.
    File installed = write(new File(context.getFilesDir().getParentFile(), "app/base.apk"), apk(2));
    // Changes to the internal mutable info show through the package manager, giving the app
    // version code 2 and SIGNER.
    PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
    info.versionCode = 2;
    info.signatures = new Signature[] {SIGNER};
    context.getApplicationInfo().sourceDir = installed.getPath();
    restart();
  }

  /** PatchAssets keeps the data root for the life of the process. */
  static void restart() throws Exception {
    // Nulls PatchAssets' private static cached field through reflection. nativeRoot then loads the
    // root again as a new process would.
    java.lang.reflect.Field cached = PatchAssets.class.getDeclaredField("cached");
    cached.setAccessible(true);
    cached.set(null, null);
    PatchAssets.nativeRoot(RuntimeEnvironment.getApplication());
  }

  MobilePatch.Result check() throws Exception {
    // Collects progress texts and ignores the second callback.
    return MobilePatch.check(context, texts::add, () -> { });
  }

  static String read(InputStream in) throws Exception {
    // try-with-resources on the existing variable closes the stream after reading.
    try (in) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
  }

  @Test
  public void noUpdateLeavesDataAndCleansAfterInstall() throws Exception {
    File home = PatchAssets.home(context);
    // The pointer names 2-3 as the active, complete release. 1-7 is a stale release, and the cache
    // holds a leftover package and a partial delta, all cleared by a check that finds nothing new.
    write(new File(home, "2-3/complete"), new byte[0]);
    write(PatchAssets.pointer(context), "2-3".getBytes(StandardCharsets.UTF_8));
    write(new File(home, "1-7/catalog.json"), new byte[] {1});
    write(new File(context.getCacheDir(), "verified-update.apk"), apk(2));
    write(new File(context.getCacheDir(), "apk-ab.delta.part"), new byte[] {1});
    restart();
    server.publish(3, "Sürüm 3", Map.of(), List.of(), new Build(2, apk(2)), NONE, NONE);

    MobilePatch.Result result = check();
    assertEquals(MobilePatch.NONE, result.action);
    assertEquals("Güncel · Sürüm 3", result.label);
    // Only the release list is fetched.
    assertEquals(List.of("latest.json"), server.requested);
    assertFalse(new File(home, "1-7").exists());
    assertTrue(new File(home, "2-3/complete").isFile());
    // Every cache file is removed.
    assertEquals(0, context.getCacheDir().list().length);
  }

  @Test
  public void newDataReleaseIsStagedAndRead() throws Exception {
    File home = PatchAssets.home(context);
    // Active release 2-1 holds live/kept.tsv. Release 2 keeps that file unchanged, changes
    // catalog.json and deletes quest_menu.json, and the root moves from 2-1 to 2-2.
    write(new File(home, "2-1/live/kept.tsv"), "kept".getBytes(StandardCharsets.UTF_8));
    write(new File(home, "2-1/complete"), new byte[0]);
    write(PatchAssets.pointer(context), "2-1".getBytes(StandardCharsets.UTF_8));
    restart();
    Map<String, byte[]> files = new LinkedHashMap<>();
    files.put("catalog.json", "{\"patched\":true}".getBytes(StandardCharsets.UTF_8));
    files.put("live/kept.tsv", "kept".getBytes(StandardCharsets.UTF_8));
    server.publish(2, "Sürüm 2", files, List.of("quest_menu.json"), new Build(2, apk(2)), NONE, NONE);

    MobilePatch.Result result = check();
    assertEquals(MobilePatch.RESTART, result.action);
    assertEquals("Güncelleme tamamlandı. Oyunu yeniden aç.", result.label);
    // The unchanged file was copied from the snapshot, not downloaded.
    assertEquals(List.of("latest.json", "files/" + UpdateServer.sha256(files.get("catalog.json"))),
        server.requested);

    // Reloads the root so the new pointer takes effect.
    restart();
    assertTrue(PatchAssets.nativeRoot(context).endsWith("/2-2"));
    assertEquals("{\"patched\":true}", read(PatchAssets.open(context, "catalog.json")));
    assertEquals("kept", read(PatchAssets.open(context, "live/kept.tsv")));
    // A file deleted in the release is no longer found, even though it may exist in the bundled
    // assets.
    try {
      PatchAssets.open(context, "quest_menu.json");
      fail("deleted in the release");
    } catch (FileNotFoundException expected) { }
  }

  /** Publishes build 4, checks, and hands the package to the installer; returns what was asked. */
  List<String> newApk(List<Build> deltaBases, List<Build> chain) throws Exception {
    // Release 5 carries build 4 with the given delta bases and patch chain.
    server.publish(5, "Sürüm 5", Map.of(), List.of(), new Build(4, apk(4)), deltaBases, chain);
    File verified = new File(context.getCacheDir(), "verified-update.apk");
    // The verified path reports the same package, code 4 and SIGNER, so the identity check accepts
    // it.
    shadowOf(context.getPackageManager())
        .setPackageArchiveInfo(verified.getPath(), info(context.getPackageName(), 4, SIGNER));

    MobilePatch.Result result = check();
    assertEquals(MobilePatch.APK, result.action);
    assertEquals("Yeni uygulama hazır. Güncellemeyi kur.", result.label);
    // However it was obtained, the cached package must equal apk(4) byte for byte.
    assertArrayEquals(apk(4), Files.readAllBytes(verified.toPath()));

    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Installing is allowed, so install starts the installer at once.
    shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
    MobilePatch.install(activity);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
    assertEquals(Uri.parse("content://org.bellaza.preview.update/apk"), intent.getData());
    assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // The provider declared for <package>.update answers for the cached package.
    assertEquals("application/vnd.android.package-archive", context.getContentResolver().getType(intent.getData()));
    // The provider's row gives the package size, 96 KiB.
    try (Cursor row = context.getContentResolver().query(intent.getData(), null, null, null, null)) {
      assertTrue(row.moveToFirst());
      assertEquals(apk(4).length, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
    }
    return server.requested;
  }

  @Test
  public void newerApkFromCache() throws Exception {
    // An already verified apk(4) in the cache means only the release list is fetched.
    write(new File(context.getCacheDir(), "verified-update.apk"), apk(4));
    assertEquals(List.of("latest.json"), newApk(List.of(new Build(2, apk(2))), NONE));
  }

  @Test
  public void newerApkFromSingleDelta() throws Exception {
    // Base 2 matches the installed build, so only the 2-4 delta is fetched and base 1 is passed
    // over.
    assertEquals(List.of("latest.json", "apk/2-4.delta"),
        newApk(List.of(new Build(1, apk(1)), new Build(2, apk(2))), NONE));
    assertTrue(texts.contains("Fark güncellemesi doğrulandı."));
  }

  @Test
  public void newerApkThroughPatchChain() throws Exception {
    // The chain is joined at the installed build 2, so only 2-3 and then 3-4 are fetched.
    assertEquals(List.of("latest.json", "apk/chain-2-3.delta", "apk/chain-3-4.delta"),
        newApk(NONE, List.of(new Build(1, apk(1)), new Build(2, apk(2)), new Build(3, apk(3)))));
    // The chain's temporary files are gone, and only the verified package is left.
    assertEquals(List.of("verified-update.apk"), Arrays.asList(context.getCacheDir().list()));
  }

  @Test
  public void newerApkDownloadedWhole() throws Exception {
    // Base 3 matches nothing installed, so the whole build 4 package is downloaded.
    assertEquals(List.of("latest.json", "apk/app-4.apk"), newApk(List.of(new Build(3, apk(3))), NONE));
  }
}
