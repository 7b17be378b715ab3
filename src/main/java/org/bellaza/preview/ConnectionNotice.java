/*
 * The connecting dialog shown while the login talks to the servers. Its cancel button, a back
 * press or a tap outside runs the caller's cancel action once; callers that must not be
 * interrupted turn cancelling off on the returned dialog.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

final class ConnectionNotice {
    static Dialog show(Activity activity, Runnable cancel) {
        boolean[] done = {false};
        Runnable once = () -> { if (!done[0]) { done[0] = true; cancel.run(); } };
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Bağlanılıyor")
                .setMessage("Sunucuya bağlanılıyor…")
                .setNegativeButton("İptal", (ignored, choice) -> once.run())
                .setOnCancelListener(ignored -> once.run())
                .show();
        new SocialNativeDialog(dialog, "current-login-connecting").put("message",
                dialog.findViewById(android.R.id.message));
        return dialog;
    }

    private ConnectionNotice() {}
}
