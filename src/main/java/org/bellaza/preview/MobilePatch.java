/*
 * Fetches a signed update manifest, checks its RSA signature and structure, and then does one of
 * two things: it prepares a newer APK in the cache, or it stages a game-data release directory and
 * switches a pointer file to it. check is the entry point. It calls fetch, then verify (which runs
 * validate, entry and assetPath), then either acquireApk and verifyApk or activate, which relies
 * on download and write. Progress and Cancel callbacks run through every long step, and
 * Cancel.check is called inside each read loop so an abort lands between chunks. SharedPreferences
 * keep the highest release accepted and the code for which cleanup last ran. When check returns
 * APK, install hands the cached package to the system installer.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class MobilePatch {
    /**
     * Every manifest and file URL is built from this prefix plus a relative path, and entry
     * restricts that path to a single name under files/ or apk/.
     */
    static final String BASE = System.getProperty("preview.patch.base", "http://203.0.113.18/mobile/");
    /**
     * Values for Result.action: NONE means nothing changed, RESTART means the data root in use
     * must be reloaded, and APK means a verified package is waiting in the cache directory.
     */
    static final int NONE = 0, RESTART = 1, APK = 2;
    /**
     * Receives text messages and byte counts. bytes defaults to a no-op, so a caller may implement
     * only the text.
     */
    interface Progress { void update(String text); default void bytes(long done, long total) {} }
    /**
     * Implementations abort the running step by throwing IOException.
     */
    interface Cancel { void check() throws IOException; }
    static final class Result { final int action; final String label; Result(int action, String label) { this.action = action; this.label = label; } }

    /**
     * The envelope's payload and signature are base64. The SHA256withRSA signature covers the
     * decoded payload bytes, and the key is a base64 X.509 public key. The payload is parsed and
     * validated only after the signature passes, so unsigned content never reaches validate. The 4
     * MiB cap matches the cap in fetch.
     */
    static JSONObject verify(byte[] manifest, String key) throws Exception {
        if (manifest.length > 4 * 1024 * 1024) throw new IOException("Güncelleme listesi çok büyük.");
        JSONObject envelope = new JSONObject(new String(manifest, "UTF-8"));
        byte[] payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT);
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT))));
        sig.update(payload);
        if (!sig.verify(Base64.decode(envelope.getString("signature"), Base64.DEFAULT))) throw new IOException("Güncelleme imzası doğrulanamadı.");
        JSONObject value = new JSONObject(new String(payload, "UTF-8"));
        validate(value);
        return value;
    }

    static void validate(JSONObject manifest) throws Exception {
        // Schema must be exactly 1, and release and assetBaseCode must be at least 1.
        if (manifest.getInt("schema") != 1 || manifest.getInt("release") < 1 || manifest.getInt("assetBaseCode") < 1) throw new IOException("Güncelleme sürümü geçersiz.");
        JSONObject apk = manifest.getJSONObject("apk");
        // 2147483648 is 2 GiB, the cap for the full APK and for each delta.
        entry(apk, 2147483648L);
        // The APK named in a manifest must be the build its data belongs to.
        if (apk.getInt("versionCode") != manifest.getInt("assetBaseCode")) throw new IOException("Uygulama/veri sürümü uyuşmuyor.");
        JSONArray deltas = apk.optJSONArray("deltas");
        if (deltas != null) {
            // At most 8 deltas are allowed. Each baseCode must be unique and lower than the
            // target, so a target of 12 accepts bases 1 to 11, each once.
            if (deltas.length() > 8) throw new IOException("Çok fazla fark kaydı");
            HashSet<Integer> bases = new HashSet<>();
            for (int i = 0; i < deltas.length(); i++) {
                JSONObject delta = deltas.getJSONObject(i);
                entry(delta, 2147483648L);
                int base = delta.getInt("baseCode");
                if (base < 1 || base >= apk.getInt("versionCode") || !bases.add(base)
                        || !delta.getString("baseSha256").matches("[0-9a-f]{64}")
                        || delta.getLong("baseBytes") < 1 || delta.getLong("baseBytes") > 2147483648L)
                    throw new IOException("Geçersiz fark tabanı");
            }
        }
        ApkPatchChain.validate(apk);
        JSONArray files = manifest.getJSONArray("files"), deleted = manifest.getJSONArray("deleted");
        // Listed files and deletions together are capped at 20,000 entries.
        if (files.length() + deleted.length() > 20_000) throw new IOException("Güncelleme dosya sınırı aşıldı.");
        HashSet<String> names = new HashSet<>(); long total = 0;
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i); String path = file.getString("path"); assetPath(path);
            // Duplicates are detected by destination, not raw path. So "a.json" and "a.json.bin"
            // collide, and a path listed both as a file and as a deletion is rejected in the next
            // loop.
            if (!names.add(assetDestination(path))) throw new IOException("Tekrarlanan güncelleme dosyası.");
            // Each file is capped at 64 MiB, and the sum is checked against 1 GiB after the loop.
            entry(file, 64 * 1024 * 1024); total += file.getLong("bytes");
        }
        for (int i = 0; i < deleted.length(); i++) {
            String path = deleted.getString(i); assetPath(path);
            if (!names.add(assetDestination(path))) throw new IOException("Çakışan veri kaydı.");
        }
        if (total > 1024L * 1024 * 1024) throw new IOException("Güncelleme boyutu sınırı aşıldı.");
    }
    /**
     * String.matches needs the whole path to match, so the path must end in one of these
     * extensions. Names such as "x.json.bin" pass through the bin entry.
     */
    static void assetPath(String path) throws IOException {
        if (!PatchAssets.safe(path) || !path.matches(".*\\.(png|dxt|n3pmesh|n3cpart|n3cskins|gtt|n3chr|n3joint|n3anim|"
                + "bin|txt|tsv|fxb|tbl|n3cplug|gtd|opd|opdsub|tct|tlt|cfg|n3mesh|jpg|bmp|ogg|wav|json|webp)"))
            throw new IOException("Desteklenmeyen veri dosyası: " + path);
    }
    /**
     * Strips the ".bin" transport suffix from three double extensions: "ui/x.webp.bin" becomes
     * "ui/x.webp", while "data.bin" is left unchanged.
     */
    static String assetDestination(String path) {
        if (path.endsWith(".json.bin") || path.endsWith(".webp.bin") || path.endsWith(".pak.bin"))
            return path.substring(0, path.length() - 4);
        return path;
    }
    static void entry(JSONObject e, long max) throws Exception {
        String url = e.getString("url");
        // The character class has no slash, so a URL is exactly one name under files/ or apk/.
        // ".." is tested separately because dots are allowed. The hash must be 64 lowercase hex
        // digits, matching hash output so plain equals works. bytes must be between 1 and max.
        if (!url.matches("(files|apk)/[a-zA-Z0-9_.-]+") || url.contains("..") || !e.getString("sha256").matches("[0-9a-f]{64}")
                || e.getLong("bytes") < 1 || e.getLong("bytes") > max) throw new IOException("Güncelleme dosya bilgisi geçersiz.");
    }
    static HttpURLConnection connect(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A redirect is not followed, so a 3xx response falls into the non-200 failure below.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(12000);
        c.setReadTimeout(15000); c.setUseCaches(false);
        // Identity encoding keeps the received byte count equal to the manifest's bytes and the
        // final file length.
        c.setRequestProperty("Accept-Encoding", "identity");
        // Reading the response code sends the request. Any status other than 200 disconnects and
        // throws. On success the caller owns the connection and must disconnect it.
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            c.disconnect();
            throw new IOException("Güncelleme sunucusuna ulaşılamadı. Yeniden dene.");
        }
        return c;
    }
    static byte[] fetch(String url, Cancel cancel) throws IOException {
        HttpURLConnection c = connect(url);
        try (InputStream in = c.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; for (int n; (n = in.read(buffer)) != -1;) {
                cancel.check();
                // The size is checked before each write, so the buffer never grows past 4 MiB even
                // if the server sends more.
                if (bytes.size() + n > 4 * 1024 * 1024) throw new IOException("Güncelleme listesi çok büyük.");
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally { c.disconnect(); }
    }
    static String hash(File file) throws Exception { try (InputStream in = new FileInputStream(file)) { return hash(in); } }
    static String hash(InputStream in) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] b = new byte[65536];
        for (int n; (n = in.read(b)) != -1;) digest.update(b, 0, n);
        // Masking with 255 stops negative bytes from sign-extending, and Locale.ROOT keeps the
        // digits ASCII. The result is 64 lowercase hex characters.
        StringBuilder out = new StringBuilder(); for (byte x : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", x & 255)); return out.toString();
    }
    static void download(String base, JSONObject entry, File target, Progress progress, Cancel cancel) throws Exception {
        long expected = entry.getLong("bytes"); String sha = entry.getString("sha256");
        // An existing target with the expected length and hash is kept without a request. This is
        // also how activate's snapshot copies skip the download.
        if (target.isFile() && target.length() == expected && hash(target).equals(sha)) { progress.bytes(expected, expected); return; }
        progress.bytes(0, expected); File parent = target.getParentFile(); if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Güncelleme klasörü açılamadı.");
        // Data goes to "<name>.part" in the same directory, so the rename below keeps the target
        // either absent, old, or complete. FileOutputStream truncates any leftover .part file.
        File tmp = new File(parent, target.getName() + ".part"); HttpURLConnection c = connect(base + entry.getString("url"));
        try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) {
            long done = 0, reported = 0; byte[] b = new byte[65536];
            // Stops as soon as the server sends more than expected, instead of filling storage.
            for (int n; (n = in.read(b)) != -1;) { cancel.check(); done += n; if (done > expected) throw new IOException("Dosya boyutu uyuşmuyor."); out.write(b, 0, n);
                // Progress is sent at most every 200 ms. The percentage is integer math, so 30 MiB
                // of 60 MiB shows 50.
                long now = System.currentTimeMillis(); if (now - reported > 200) { progress.update("Güncelleme indiriliyor: %" + (100 * done / expected)); progress.bytes(done, expected); reported = now; } }
            // The file is synced before the length check, and a short body is rejected even if the
            // connection closed cleanly.
            out.getFD().sync(); if (done != expected) throw new IOException("İndirme tamamlanmadı. Yeniden dene.");
        } finally { c.disconnect(); }
        cancel.check();
        // A part file with the wrong hash is deleted, so it cannot be renamed or reused.
        if (!hash(tmp).equals(sha)) { tmp.delete(); throw new IOException("İndirilen dosya doğrulanamadı. Yeniden dene."); }
        if (!tmp.renameTo(target)) throw new IOException("İndirilen dosya kaydedilemedi."); progress.bytes(expected, expected);
    }
    /**
     * Writes and syncs the whole array and creates parent directories first. It is used for
     * deletion markers and the completion file.
     */
    static void write(File target, byte[] value) throws IOException { File parent = target.getParentFile(); if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Klasör oluşturulamadı."); try (FileOutputStream out = new FileOutputStream(target)) { out.write(value); out.getFD().sync(); } }
    static void activate(Context context, JSONObject manifest, String base, Progress progress, Cancel cancel) throws Exception {
        // Release directories are named "<installed code>-<release>". check compares the disk
        // root's name against the same form to tell whether a release is already active.
        int base_code = PatchAssets.code(context); String id = base_code + "-" + manifest.getInt("release");
        File home = PatchAssets.home(context), release = new File(home, id); JSONArray files = manifest.getJSONArray("files"), deleted = manifest.getJSONArray("deleted"); long total = 0;
        for (int i = 0; i < files.length(); i++) total += files.getJSONObject(i).getLong("bytes");
        // Requires room for every listed file plus 16 MiB, although copies and existing files may
        // need less.
        if (context.getFilesDir().getUsableSpace() < total + 16 * 1024 * 1024) throw new IOException("Güncelleme için yeterli boş alan yok.");
        // copyRoots returns directories separated by newlines. An empty string means no snapshot
        // sources, not one empty path.
        String sourceText = PatchSnapshots.copyRoots(home, base_code); String[] sources = sourceText.isEmpty() ? new String[0] : sourceText.split("\n");
        progress.bytes(0, total); long done = 0;
        for (int i = 0; i < files.length(); i++) { cancel.check(); JSONObject file = files.getJSONObject(i); String asset = assetDestination(file.getString("path")); File target = new File(release, asset);
            // Tries each snapshot in turn and stops once the target exists. The canonical
            // comparison rejects an entry that resolves outside its snapshot through links or
            // relative segments.
            for (String source : sources) { if (target.isFile()) break; File old = new File(source, asset);
                // Only an unchanged file at the same canonical path inside a snapshot is copied.
                if (old.getCanonicalFile().equals(new File(new File(source).getCanonicalFile(), asset)) && old.isFile() && old.length() == file.getLong("bytes") && hash(old).equals(file.getString("sha256"))) { target.getParentFile().mkdirs(); try (InputStream in = new FileInputStream(old); FileOutputStream out = new FileOutputStream(target)) { byte[] buffer = new byte[65536]; for (int n; (n = in.read(buffer)) != -1;) { cancel.check(); out.write(buffer, 0, n); } out.getFD().sync(); } } }
            progress.update("Oyun verileri: " + (i + 1) + " / " + files.length());
            // before and all are fixed copies for the anonymous class. The wrapper adds earlier
            // files' sizes to the current count, so with files of 10 and 20 MiB, halfway through
            // the second reports 20 of 30 MiB.
            long before = done, all = total; download(base, file, target, new Progress() { public void update(String message) { progress.update(message); } public void bytes(long receivedInCurrentFile, long ignored) { progress.bytes(before + receivedInCurrentFile, all); } }, cancel); done += file.getLong("bytes"); }
        // Each deletion becomes a one-byte marker under ".deleted/" at the asset's destination
        // path. "complete" holds the manifest and is written only after every file is in place.
        for (int i = 0; i < deleted.length(); i++) write(new File(release, ".deleted/" + assetDestination(deleted.getString(i))), new byte[] { 1 }); write(new File(release, "complete"), manifest.toString().getBytes("UTF-8"));
        // The pointer is rewritten last and atomically, so a release is selected only once fully
        // staged. If the write fails, failWrite keeps the previous pointer.
        cancel.check(); AtomicFile pointer = new AtomicFile(PatchAssets.pointer(context)); FileOutputStream out = null; try { out = pointer.startWrite(); out.write(id.getBytes("UTF-8")); pointer.finishWrite(out); } catch (IOException error) { if (out != null) pointer.failWrite(out); throw error; }
    }
    /**
     * Uses the default server and an embedded base64 public key, each replaceable through the
     * system properties preview.patch.base and preview.patch.key.
     */
    static Result check(Context context, Progress progress, Cancel cancel) throws Exception { return check(context, BASE, System.getProperty("preview.patch.key", "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA4aohB16ZwqCdPdpZfRCv4Sfl6B8GM9JjgC1MwqstvWpGVeyD0FaDU3yTXCgGZprHVW5rJopnOO4SdIXi2jyehxrgM5wH6P198k68wuf8AWHXiddS6uCiVYE4+OA98SVEP9yRsUoSWEwHGZGRoc7Sz5bAQ1yYgOUYaDXRAjJShZDw7JuHCxjerZcHU19gS0K/hxf4i5L4DK14IWX+hE8L0JfD9m8LwrvjhPtAkwE6nlcUyB1GoAU+F+s7jSPZ/sUTYrh1Tu4+ZuPUsxx1ZBuLe9/7MgeLIKjISZahJM8JJqaN9NxNGeiW92zvpku8CHb2cfC67US7GRp+Xo0LfAqeAVnxN8acDgMs7UT/Ls6vYWJLrfL7onT8wNi7dchOqytA620mp6LGy41/brtl5gBPfPuRdIpwkj1EfnpiuKih4UTNlcfRlwEFXed4dyG6N+qMMnbzZJrmVNSduBY9r/920YYkvtDqa3WjbwOaJzfzYnF8P7a7mBaLC9OPU3vxTPOfAgMBAAE="), progress, cancel); }
    static Result check(Context context, String base, String key, Progress progress, Cancel cancel) throws Exception {
        String manifestName = PatchAssets.manifestName(context);
        progress.update("Mobil güncelleme kontrol ediliyor…");
        // The time query parameter gives each request a unique URL, so a cached manifest is not
        // served.
        byte[] bytes = fetch(base + manifestName + "?time=" + System.currentTimeMillis(), cancel);
        JSONObject manifest = verify(bytes, key); cancel.check(); int release = manifest.getInt("release"), current = PatchAssets.code(context);
        // The full manifest keeps its release history in a separate preferences file.
        SharedPreferences prefs = context.getSharedPreferences("mobile-patch" + (manifestName.equals("latest-full.json") ? "-full" : ""), 0);
        // A release lower than one already accepted is refused. An equal release passes, so
        // repeated checks work.
        if (release < prefs.getInt("highest-release", 0)) throw new IOException("Eski güncelleme listesi alındı. Yeniden dene.");
        JSONObject apk = manifest.getJSONObject("apk");
        // When a newer APK exists, only the APK is prepared and data activation is skipped. The
        // release is recorded only after package verification succeeds.
        if (apk.getInt("versionCode") > current) {
            // The APK is only offered after its package identity and signature are checked.
            File verified = new File(context.getCacheDir(), "verified-update.apk"); acquireApk(context, base, apk, verified, progress, cancel);
            verifyApk(context, verified, apk.getInt("versionCode")); cancel.check(); prefs.edit().putInt("highest-release", release).commit(); return new Result(APK, "Yeni uygulama hazır. Güncellemeyi kur.");
        }
        // Data is staged only for the installed build, and only when the current disk root does
        // not already name this release.
        if (manifest.getInt("assetBaseCode") == current && !new File(PatchAssets.diskRoot(context)).getName().equals(current + "-" + release)) {
            activate(context, manifest, base, progress, cancel); prefs.edit().putInt("highest-release", release).commit();
            // If the release had no files or deletions and the native root is empty, nothing needs
            // reloading, so control falls through.
            if (manifest.getJSONArray("files").length() > 0 || manifest.getJSONArray("deleted").length() > 0
                    || !PatchAssets.nativeRoot(context).isEmpty()) return new Result(RESTART, "Güncelleme tamamlandı. Oyunu yeniden aç.");
        }
        // A restart is also reported when the two roots differ and either the native root is set
        // or the manifest lists changes.
        if (!PatchAssets.diskRoot(context).equals(PatchAssets.nativeRoot(context)) && (!PatchAssets.nativeRoot(context).isEmpty()
                || manifest.getJSONArray("files").length() > 0 || manifest.getJSONArray("deleted").length() > 0))
            return new Result(RESTART, "Güncelleme tamamlandı. Oyunu yeniden aç.");
        // Runs once per installed code, after the APK this manifest names is installed.
        if (apk.getInt("versionCode") == current && prefs.getInt("cleanup-code", 0) != current) {
            File installed = new File(context.getApplicationInfo().sourceDir); progress.update("Kurulu güncelleme doğrulanıyor…");
            if (installed.length() == apk.getLong("bytes") && ApkDelta.hash(installed, cancel::check).equals(apk.getString("sha256"))) {
                // cleanup-code is stored only when cleanup succeeds. On IOException it is logged
                // and retried at the next check.
                cancel.check(); try { UpdateCleanup.afterVerifiedInstall(PatchAssets.home(context), context.getCacheDir(), current); prefs.edit().putInt("cleanup-code", current).commit(); } catch (IOException ignored) { Log.w("MobilePatch", "Update cache cleanup deferred"); }
            }
        }
        // commit writes synchronously, so the rollback floor is saved before returning.
        prefs.edit().putInt("highest-release", release).commit();
        return new Result(NONE, "Güncel · " + manifest.getString("label"));
    }
    /**
     * Returns true when the package came from patching, and false when it was reused or fully
     * downloaded. The order is: cached file, then patch chain, then single deltas, then full
     * download.
     */
    static boolean acquireApk(Context context, String base, JSONObject apk, File verified, Progress progress, Cancel cancel) throws Exception {
        long size = apk.getLong("bytes"); String sha = apk.getString("sha256");
        if (verified.isFile() && verified.length() == size && ApkDelta.hash(verified, cancel::check).equals(sha)) { progress.bytes(1, 1); return false; }
        File installed = new File(context.getApplicationInfo().sourceDir);
        if (ApkPatchChain.acquire(installed, PatchAssets.code(context), context.getCacheDir(), base, apk, verified, progress, cancel)) return true;
        JSONArray deltas = apk.optJSONArray("deltas");
        if (deltas != null) for (int i = 0; i < deltas.length(); i++) {
            // A delta is tried only when its base code and length match the installed APK and it
            // is smaller than the full package. The costly hash check runs last.
            JSONObject delta = deltas.getJSONObject(i); if (delta.getInt("baseCode") != PatchAssets.code(context)
                    || delta.getLong("baseBytes") != installed.length() || delta.getLong("bytes") >= size) continue;
            progress.update("Kurulu sürüm kontrol ediliyor…"); cancel.check(); if (!ApkDelta.hash(installed, cancel::check).equals(delta.getString("baseSha256"))) continue;
            File patch = new File(context.getCacheDir(), "apk-" + delta.getString("sha256") + ".delta");
            try {
                // Space is needed for the output, the patch and a 16 MiB margin.
                if (context.getCacheDir().getUsableSpace() < size + delta.getLong("bytes") + 16 * 1024 * 1024)
                    throw new IOException("Fark güncellemesi için boş alan yetersiz");
                // Download progress is mapped to 0–700 of 1000 and patch application to 700–1000,
                // so half of the download shows 350.
                download(base, delta, patch, new Progress() { public void update(String message) { progress.update("Fark paketi · " + message); } public void bytes(long done, long total) { progress.bytes(total > 0 ? done * 700 / total : 0, 1000); } }, cancel);
                progress.update("Yeni sürüm hazırlanıyor…");
                ApkDelta.apply(installed, patch, verified, delta.getString("baseSha256"), sha, size, cancel::check,
                        (done, total) -> progress.bytes(700 + done * 300 / total, 1000));
                patch.delete(); progress.update("Fark güncellemesi doğrulandı."); return true;
            } catch (Exception cause) { cancel.check(); patch.delete(); new File(patch.getPath() + ".part").delete(); progress.update("Fark uygulanamadı; tam sürüm indiriliyor…"); break; }
        }
        if (context.getCacheDir().getUsableSpace() < size + 16 * 1024 * 1024) throw new IOException("Güncelleme için yeterli boş alan yok");
        download(base, apk, verified, progress, cancel); return false;
    }
    static void verifyApk(Context context, File apk, int wanted) throws Exception {
        PackageManager manager = context.getPackageManager();
        // The new package must have the same name, exactly the wanted version, a version above the
        // installed one, and a signature array equal to the installed one.
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        PackageInfo downloaded = manager.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (downloaded == null || !context.getPackageName().equals(downloaded.packageName) || downloaded.versionCode != wanted
                || downloaded.versionCode <= installed.versionCode || downloaded.signatures == null
                || !Arrays.equals(installed.signatures, downloaded.signatures))
            throw new IOException("APK kimliği veya imzası uyuşmuyor.");
    }
    static void install(Activity activity) {
        // On API 26 and later, without install permission, this opens the settings screen and
        // returns. The caller has to call install again after permission is granted.
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) { activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))); return; }
        // The installer reads the package through this content URI, with read access granted by
        // the flag below.
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE, Uri.parse("content://" + activity.getPackageName() + ".update/apk"));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); activity.startActivity(intent);
    }
}
