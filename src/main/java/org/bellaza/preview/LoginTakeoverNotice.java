/*
 * Asks whether to take over a session that is already logged in with this account. The caller's
 * decision callback gets true for take over and false for decline, back or cancel; it is called
 * once, and not at all after cancel, which the caller uses to drop a prompt it no longer needs.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.function.Consumer;

final class LoginTakeoverNotice {
    private final AlertDialog dialog;
    private Consumer<Boolean> decision;

    LoginTakeoverNotice(Activity activity, String message, Consumer<Boolean> decision) {
        this.decision = decision;
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Oturum açık")
                .setMessage(message)
                .setNegativeButton("Vazgeç", (ignored, choice) -> decide(false))
                .setPositiveButton("Devral", (ignored, choice) -> decide(true))
                .setOnCancelListener(ignored -> decide(false))
                .show();
        new SocialNativeDialog(dialog, "current-login-takeover").put("message",
                dialog.findViewById(android.R.id.message));
    }

    private void decide(boolean accepted) {
        Consumer<Boolean> pending = decision;
        decision = null;
        if (pending != null) pending.accept(accepted);
    }

    void cancel() {
        decision = null;
        dialog.dismiss();
    }
}
