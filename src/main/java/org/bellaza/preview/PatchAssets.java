/*
 * Opens game data, fonts and patch locations for the app. open() validates a relative path and
 * asks the native library whether it may be read. It then prefers a patched file under the active
 * snapshot unless that file is marked deleted, and otherwise reads the bundled copy through the
 * native reader. The active snapshot comes from a per-version pointer file and is cached for the
 * life of the process.
 */
package org.bellaza.preview;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.AtomicFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

final class PatchAssets {
    private static final Map<String, Typeface> fonts = new HashMap<>();
    private static String cached;
    private static Boolean fullBundle;

    private static native byte[] readBundled(
            AssetManager manager, String path, String patchRoot) throws IOException;
    private static native boolean canRead(String path);
    static { System.loadLibrary("openko_preview"); }

    static InputStream bundled(Context context, String path)
            throws IOException { return new ByteArrayInputStream(
            readBundled(context.getAssets(), path, "")); }

    static synchronized Typeface font(Context context, String path) {
        Typeface cached = fonts.get(path); if (cached != null) return cached;
        File temp = null;
        try {
            // Typeface.createFromFile needs a real file, so the bytes are copied into a temp file
            // that is deleted in finally once loaded.
            temp = File.createTempFile("ft-", ".bin", context.getCacheDir());
            try (InputStream input = bundled(context, path); FileOutputStream o =
                    new FileOutputStream(temp)) {
                byte[] b = new byte[16384]; int n;
                while ((n = input.read(b)) > 0) o.write(b, 0, n);
            }
            Typeface loaded = Typeface.createFromFile(temp); fonts.put(path, loaded);
            return loaded;
        } catch (IOException ex) { throw new IllegalStateException("Font unavailable", ex); }
        finally { if (temp != null) temp.delete(); }
    }

    static int code(Context context) {
        try { return context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0).versionCode; }
        catch (Exception ex) { throw new IllegalStateException(ex); }
    }

    static File home(Context context) {
        try {
            return PatchSnapshots.home(context.getFilesDir(),
                    manifestName(context).equals("latest-full.json"));
        } catch (IOException ex) {
            throw new IllegalStateException("Asset distribution unavailable", ex);
        }
    }

    static File pointer(Context context) {
        // Each app version code has its own pointer file, so an update does not reuse an older
        // pointer.
        return new File(home(context), "active-" + code(context) + ".txt");
    }

    static synchronized String manifestName(Context context)
            throws IOException {
        // Decided once per process: any entry under assets/data means the full bundle is
        // installed.
        if (fullBundle == null) fullBundle = context.getAssets()
                .list("data").length > 0;
        return fullBundle ? "latest-full.json" : "latest.json";
    }

    static String diskRoot(Context context) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new AtomicFile(
                        pointer(context)).openRead(), "UTF-8"))) {
            String active = reader.readLine();
            // The first line must look like "12-3" and its folder must hold a complete marker.
            // Otherwise, or if the pointer is missing, the result is "", meaning no disk root.
            return active != null && active.matches("[0-9]+-[0-9]+")
            && new File(home(context), active + "/complete").isFile()
                    ? new File(home(context), active)
                    .getAbsolutePath() : "";
        } catch (IOException ex) { return ""; }
    }

    public static synchronized String nativeRoot(Context context) {
        // The first result, "" included, is kept for the rest of the process.
        if (cached == null) cached = diskRoot(context);
        return cached;
    }

    static boolean safe(String path) {
        // Only relative paths under 240 chars from the allowed characters pass. Example:
        // "data/a.bin" passes, while "../x", "a//b" and "dir/" fail.
        return path != null && path.length() < 240
                && path.matches("[a-zA-Z0-9_./ -]+")
                && !path.startsWith("/") && !path.contains("..")
                && !path.contains("//") && !path.endsWith("/");
    }

    static InputStream open(Context context, String path) throws IOException {
        if (!safe(path)) throw new IOException("Geçersiz veri yolu.");
        // Checked before any disk or bundled lookup.
        if (!canRead(path)) throw new IOException(
                "World data requires authenticated login");
        String root = nativeRoot(context);
        if (!root.isEmpty()) {
            File deleted = new File(root, ".deleted/" + path);
            // A file under .deleted hides both the patched copy and the bundled one.
            if (deleted.isFile()) throw new FileNotFoundException(path);
            File override = new File(root, path);
            if (override.isFile()) return new FileInputStream(override);
        }
        return new ByteArrayInputStream(
                readBundled(context.getAssets(), path, root));
    }
}
