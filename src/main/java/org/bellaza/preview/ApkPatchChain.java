/*
 * Checks a manifest's patch chain and, when the installed APK lies on it, downloads the remaining
 * deltas and replays them in order to produce the final APK. validate makes every link start
 * exactly where the previous one ended and makes the last link end at the manifest's own version,
 * size and hash. route uses that to pick the suffix of links starting at the installed build.
 * acquire then verifies disk space, downloads into the patch folder, replays through two
 * alternating scratch files and reports one combined progress scale of 0 to 1000.
 */
package org.bellaza.preview;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Validates a patch chain and applies it step by step through two scratch slots. */
final class ApkPatchChain {
    /**
     * Upper bound on the number of links validate accepts in one chain.
     */
    static final int MAX_STEPS = 2048;
    /**
     * The prefix p selects the "base" or "target" fields of a link, which must have a code of at
     * least 1, a size from 1 up to and including 2147483648 bytes, and a SHA-256 of exactly 64
     * lowercase hex digits.
     */
    static void identity(JSONObject n, String p) throws Exception { if (n.getInt(p + "Code") < 1 || n.getLong(p + "Bytes") < 1 || n.getLong(p + "Bytes") > 2147483648L || !n.getString(p + "Sha256").matches("[0-9a-f]{64}")) throw new IOException("Geçersiz patch sürümü"); }
    /**
     * A manifest without a chain passes. Each link must raise the version code and must begin at
     * the previous link's target code, size and hash, so base codes are strictly increasing and
     * unique along the chain.
     */
    static void validate(JSONObject m) throws Exception { JSONArray c = m.optJSONArray("chain"); if (c == null) return; if (c.length() < 1 || c.length() > MAX_STEPS) throw new IOException("Patch zinciri uzunluğu geçersiz"); JSONObject prev = null; for (int i = 0; i < c.length(); i++) { JSONObject n = c.getJSONObject(i); MobilePatch.entry(n, 2147483648L); identity(n, "base"); identity(n, "target"); if (n.getInt("baseCode") >= n.getInt("targetCode")) throw new IOException("Patch sırası geçersiz"); if (prev != null && (prev.getInt("targetCode") != n.getInt("baseCode") || prev.getLong("targetBytes") != n.getLong("baseBytes") || !prev.getString("targetSha256").equals(n.getString("baseSha256")))) throw new IOException("Patch zincirinde eksik veya uyumsuz sürüm var"); prev = n; }
        // The loop ran at least once, so prev is the last link, and its target must be the
        // manifest's current build.
        if (prev.getInt("targetCode") != m.getInt("versionCode") || prev.getLong("targetBytes") != m.getLong("bytes") || !prev.getString("targetSha256").equals(m.getString("sha256"))) throw new IOException("Patch zinciri güncel sürüme ulaşmıyor"); }
    /**
     * Returns every link from the first one whose base matches the installed code, size and hash.
     * Base codes are unique, so at most one link can start the route: for links 3→4, 4→5 and 5→6
     * with build 4 installed, the route is 4→5, 5→6. The result is empty when nothing matches or
     * there is no chain.
     */
    static List<JSONObject> route(JSONObject m, int code, long bytes, String sha) throws Exception { validate(m); ArrayList<JSONObject> out = new ArrayList<>(); JSONArray c = m.optJSONArray("chain"); if (c == null) return out; boolean started = false; for (int i = 0; i < c.length(); i++) { JSONObject n = c.getJSONObject(i); if (!started && n.getInt("baseCode") == code && n.getLong("baseBytes") == bytes && n.getString("baseSha256").equals(sha)) started = true; if (started) out.add(n); } return out; }
    /**
     * Deltas are named by their own hash, so an identical delta left by an earlier run is found
     * again.
     */
    static File patch(File dir, JSONObject n) throws Exception { return new File(dir, "chain-" + n.getString("sha256") + ".delta"); }
    /**
     * Returns false when there is no chain or the installed build is not on it, letting the caller
     * choose another path; returns true only after finalApk has been written.
     */
    static boolean acquire(File installed, int installedCode, File dir, String server, JSONObject m, File finalApk, MobilePatch.Progress progress, MobilePatch.Cancel cancel) throws Exception {
        if (!m.has("chain")) return false; progress.update("Kurulu sürüm ve patch sırası kontrol ediliyor…"); List<JSONObject> route = route(m, installedCode, installed.length(), ApkDelta.hash(installed, cancel::check)); if (route.isEmpty()) return false;
        // The finally block deletes both slots, so a slot that resolved to the installed or the
        // final file would destroy it.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Patch klasörü açılamadı"); File[] slots = {new File(dir, "chain-a.apk"), new File(dir, "chain-b.apk")}; for (File s : slots) if (s.getCanonicalFile().equals(installed.getCanonicalFile()) || s.getCanonicalFile().equals(finalApk.getCanonicalFile())) throw new IOException("Geçersiz patch çalışma dosyası");
        // needed counts only the deltas that are absent or whose size or hash does not match.
        long needed = 0, maxTarget = 0, totalBytes = 0, totalTarget = 0; for (JSONObject n : route) { totalBytes += n.getLong("bytes"); totalTarget += n.getLong("targetBytes"); maxTarget = Math.max(maxTarget, n.getLong("targetBytes")); File pf = patch(dir, n); if (!pf.isFile() || pf.length() != n.getLong("bytes") || !ApkDelta.hash(pf, cancel::check).equals(n.getString("sha256"))) needed += n.getLong("bytes"); }
        // Missing downloads, plus room for two of the largest intermediate builds at once (three
        // when the route has three or more links, since slot a, slot b and finalApk then coexist),
        // plus 16 MiB: 30 MiB to fetch with a 100 MiB largest target on a two-link route requires
        // 246 MiB free.
        if (dir.getUsableSpace() < needed + maxTarget * (route.size() >= 3 ? 3 : 2) + 16L * 1024 * 1024) throw new IOException("Patchleri hazırlamak için yeterli boş alan yok");
        // Downloads fill 0 to 700 of the scale in proportion to cumulative delta bytes: the second
        // of two 50-byte deltas at 25 bytes reports (50+25)*700/100 = 525.
        long done = 0, allBytes = totalBytes, allTarget = totalTarget; progress.bytes(0, 1000); for (int i = 0; i < route.size(); i++) { cancel.check(); JSONObject n = route.get(i); String label = "Patch indiriliyor: " + (i + 1) + " / " + route.size(); progress.update(label); long before = done; MobilePatch.download(server, n, patch(dir, n), new MobilePatch.Progress() {
            // The label is pinned so that the download's own status texts do not replace the step
            // counter.
            @Override public void update(String text) { progress.update(label); } @Override public void bytes(long d, long e) { progress.bytes((before + d) * 700 / allBytes, 1000); } }, cancel); done += n.getLong("bytes"); }
        // Step 0 reads the installed file, then outputs alternate between slots a and b, and the
        // last step always writes finalApk: three steps go installed→a, a→b, b→final. Replay fills
        // 700 to 1000 by target bytes. Scratch files are always removed, but deltas are deleted
        // only after success, so a failed run can reuse them.
        File current = installed; long replayed = 0; boolean finished = false; try { for (int i = 0; i < route.size(); i++) { cancel.check(); JSONObject n = route.get(i); File target = i == route.size() - 1 ? finalApk : (i % 2 == 0 ? slots[0] : slots[1]); progress.update("Patch uygulanıyor: " + (i + 1) + " / " + route.size()); long start = replayed; ApkDelta.apply(current, patch(dir, n), target, n.getString("baseSha256"), n.getString("targetSha256"), n.getLong("targetBytes"), cancel::check, (written, size) -> progress.bytes(700 + (start + written) * 300 / allTarget, 1000)); replayed += n.getLong("targetBytes"); current = target; } cancel.check(); finished = true; progress.bytes(1000, 1000); progress.update("Tüm patchler uygulandı ve doğrulandı."); return true; } finally { for (File s : slots) { s.delete(); new File(s.getPath() + ".reconstructing").delete(); } if (finished) for (JSONObject n : route) patch(dir, n).delete(); }
    }
}
