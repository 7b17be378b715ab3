/*
 * A world notice with one confirm button, such as the death notice (confirm asks to respawn) or
 * the disconnect notice (confirm leaves the world). Back and outside taps do not close it. A
 * confirm disables the button and sets waiting until the caller closes the notice; when nothing
 * answered within TIMEOUT_MS, retryAfterTimeout lets the player confirm again.
 */
package org.bellaza.preview;

import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.widget.Button;

final class WorldNotice {
    static final long TIMEOUT_MS = 8_000;
    private final AlertDialog dialog;
    private final Button button;
    volatile boolean waiting;
    private long confirmedAt;

    WorldNotice(Context context, String title, String message, Runnable confirm) {
        dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setCancelable(false).setPositiveButton("Onayla", null).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Set after show so a confirm keeps the dialog open until the caller closes it.
        button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(v -> {
            if (waiting) return;
            waiting = true; confirmedAt = SystemClock.uptimeMillis();
            button.setEnabled(false);
            confirm.run();
        });
    }

    void retryAfterTimeout() {
        if (!waiting || SystemClock.uptimeMillis() - confirmedAt < TIMEOUT_MS) return;
        waiting = false;
        button.setEnabled(true);
    }

    void close() {
        dialog.dismiss();
    }
}
