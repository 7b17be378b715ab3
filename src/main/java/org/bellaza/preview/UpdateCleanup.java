/*
 * Frees the space an update used once the installed APK has been verified. afterVerifiedInstall
 * removes the snapshot directories of older installed builds ("<code>-<release>" with a lower
 * code) from the patch home, and from the cache directory the files the update left there: the
 * verified package, single deltas (apk-*.delta), patch chain files (chain-*) and partial
 * downloads (*.part). Links are removed, never followed. Any file that cannot be removed makes it
 * throw IOException, so the caller retries at its next check.
 */
package org.bellaza.preview;

import java.io.File;
import java.io.IOException;

final class UpdateCleanup {
    static void afterVerifiedInstall(File home, File cacheDir, int code) throws IOException {
        File[] snapshots = home.getCanonicalFile().listFiles();
        if (snapshots != null) for (File child : snapshots) {
            String name = child.getName();
            if (name.matches("[1-9][0-9]{0,9}-[1-9][0-9]{0,9}") && Long.parseLong(name.substring(0, name.indexOf('-'))) < code) remove(child);
        }
        File[] cached = cacheDir.getCanonicalFile().listFiles();
        if (cached != null) for (File child : cached) {
            String name = child.getName();
            if (name.startsWith("verified-update.apk") || name.startsWith("apk-") && name.contains(".delta")
                    || name.startsWith("chain-") || name.endsWith(".part")) remove(child);
        }
    }

    private static void remove(File file) throws IOException {
        // A directory is emptied first unless it is a link, whose absolute and canonical paths
        // differ; deleting a link removes only the link.
        File[] children = file.getAbsoluteFile().equals(file.getCanonicalFile()) ? file.listFiles() : null;
        if (children != null) for (File child : children) remove(child);
        if (!file.delete() && file.exists()) throw new IOException("Güncelleme dosyası silinemedi: " + file.getName());
    }
}
