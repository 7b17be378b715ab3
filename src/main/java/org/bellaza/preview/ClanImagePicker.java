/*
 * Lets the caller pick a PNG or JPEG through the system document picker and returns its bytes
 * through CppShell.clanImageResult. open starts the picker under a caller token, result reads the
 * chosen document on a background thread, and finish delivers bytes or an error back on the UI
 * thread. A non-zero token marks the single pick in progress; destroy stops any later callback.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class ClanImagePicker {
    static final int REQUEST = 19249;
    /**
     * 4 × 1024 × 1024 = 4,194,304 bytes.
     */
    static final int LIMIT = 4 * 1024 * 1024;
    private final CppShell shell;
    private final Activity activity;
    /**
     * 0 means idle, so a requested token of 0 can never be answered by finish.
     */
    private int token;
    private boolean destroyed;

    ClanImagePicker(CppShell shell, Activity activity) {
        this.shell = shell;
        this.activity = activity;
    }

    void open(int requestedToken) {
        // A second request is rejected at once under its own token, leaving the first pick
        // running.
        if (token != 0) {
            CppShell.clanImageResult(requestedToken, null,
                    "Önce açık dosya seçimini tamamla.");
            return;
        }
        token = requestedToken;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[] { "image/png", "image/jpeg" });
        try {
            activity.startActivityForResult(intent, REQUEST);
        } catch (ActivityNotFoundException e) {
            // With no picker available the request completes immediately with an error.
            finish(null, "Dosya seçme ekranı açılamadı.");
        }
    }

    /**
     * Returns false only for other request codes; this code is always claimed, even when there is
     * nothing pending to finish.
     */
    boolean result(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST) return false;
        if (token == 0 || destroyed) return true;
        Uri uri = data == null ? null : data.getData();
        if (resultCode != Activity.RESULT_OK || uri == null) {
            // A cancelled pick reports null bytes with an empty error.
            finish(null, "");
            return true;
        }
        new Thread(() -> {
            byte[] bytes = null;
            String error = "PNG/JPEG okunamadı; dosya en fazla 4 MB olmalı.";
            try {
                try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                    if (input == null) throw new IOException("unavailable");
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[16 * 1024];
                    while (true) {
                        int count = input.read(buffer);
                        if (count == -1) break;
                        // A zero-length read falls back to one single-byte read so the loop still
                        // advances or sees end of stream.
                        if (count == 0) {
                            int one = input.read();
                            if (one < 0) break;
                            output.write(one);
                        } else {
                            output.write(buffer, 0, count);
                        }
                        // Checked after every chunk, so 4,194,305 bytes fails while exactly LIMIT
                        // bytes passes.
                        if (output.size() > LIMIT) throw new IOException("over limit");
                    }
                    bytes = output.toByteArray();
                    if (bytes.length == 0) throw new IOException("empty");
                }
                // The error is cleared only after every read step and the non-empty check succeed.
                error = "";
            } catch (Exception ignored) {
                // error keeps its default message
            }
            byte[] finalBytes = bytes;
            String finalError = error;
            activity.runOnUiThread(() -> {
                // A destroy that happened during the read suppresses the result.
                if (!destroyed) finish(finalBytes, finalError);
            });
        }, "clan-image-import").start();
        return true;
    }

    private void finish(byte[] bytes, String error) {
        int pending = token;
        // The token is cleared before the callback, so the callback may start a new pick.
        token = 0;
        if (pending != 0) {
            CppShell.clanImageResult(pending, bytes, error);
        }
    }

    void destroy() { destroyed = true; token = 0; }
}
