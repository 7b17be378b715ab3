/*
 * Serves the verified update package to the system installer. MobilePatch.install hands out
 * content://<package>.update/apk with read permission granted; this provider answers that one
 * path, read-only, with cacheDir/verified-update.apk, and its name and size for the installer's
 * query. Nothing else is served and nothing can be written.
 */
package org.bellaza.preview;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ReadOnlyFileProvider {
    @Override File file(Uri uri) throws FileNotFoundException {
        File file = new File(getContext().getCacheDir(), "verified-update.apk");
        if (!"/apk".equals(uri.getPath()) || !file.isFile()) throw new FileNotFoundException(uri.toString());
        return file;
    }

    @Override public String getType(Uri uri) { return "/apk".equals(uri.getPath()) ? "application/vnd.android.package-archive" : null; }
}
