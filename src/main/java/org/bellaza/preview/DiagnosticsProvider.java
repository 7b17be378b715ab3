/*
 * Serves an exported diagnostics zip to the app the user shares it with. CrashLog hands out
 * content://<package>.diagnostics/<name> with read permission granted, name being an archive that
 * DiagnosticFiles.zip wrote under cacheDir/diagnostic-exports; this provider answers only names of
 * that shape (DiagnosticFiles.exportFile checks them), read-only, with the file and, for the
 * receiver's query, its name and size. Nothing can be written.
 */
package org.bellaza.preview;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class DiagnosticsProvider extends ReadOnlyFileProvider {
    @Override File file(Uri uri) throws FileNotFoundException {
        try {
            if (uri.getPathSegments().size() != 1) throw new FileNotFoundException(uri.toString());
            File file = DiagnosticFiles.exportFile(getContext().getCacheDir(), uri.getLastPathSegment());
            if (!file.isFile()) throw new FileNotFoundException(uri.toString());
            return file;
        } catch (FileNotFoundException missing) {
            throw missing;
        } catch (IOException unreadable) {
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Override public String getType(Uri uri) { return "application/zip"; }
}
