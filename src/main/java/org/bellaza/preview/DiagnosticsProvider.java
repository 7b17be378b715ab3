/*
 * Serves an exported diagnostics zip to the app the user shares it with. CrashLog hands out
 * content://<package>.diagnostics/<name> with read permission granted, name being an archive that
 * DiagnosticFiles.zip wrote under cacheDir/diagnostic-exports; this provider answers only names of
 * that shape (DiagnosticFiles.exportFile checks them), read-only, with the file and, for the
 * receiver's query, its name and size. Nothing can be written.
 */
package org.bellaza.preview;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class DiagnosticsProvider extends ContentProvider {
    private File zip(Uri uri) throws FileNotFoundException {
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

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "application/zip"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException("Salt okunur: " + uri);
        return ParcelFileDescriptor.open(zip(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        try {
            File file = zip(uri);
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            cursor.addRow(new Object[] { file.getName(), file.length() });
            return cursor;
        } catch (FileNotFoundException missing) { return null; }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
