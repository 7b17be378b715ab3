/*
 * What the player sees while ReconnectLoop works: a dialog that Back and outside taps cannot
 * close, telling which try runs and how long until the next, or why reconnecting ended. Its one
 * button gives up and runs cancel; once the loop is denied or exhausted the button reads as the
 * way back to the login. update rereads the loop and is called on the main thread.
 */
package org.bellaza.preview;

import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;

final class ReconnectNotice {
    private final ReconnectLoop loop;
    private final AlertDialog dialog;

    ReconnectNotice(Context context, ReconnectLoop loop, Runnable cancel) {
        this.loop = loop;
        dialog = new AlertDialog.Builder(context).setTitle("Bağlantı koptu")
                .setMessage(text(loop)).setCancelable(false)
                .setNegativeButton("İptal", (d, which) -> cancel.run()).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        update();
    }

    /**
     * The message for the loop's state, e.g. "Yeniden bağlanılıyor… (deneme 2/8)" followed by the
     * seconds left until the next try while it waits.
     */
    static String text(ReconnectLoop loop) {
        if (loop.denied) return "Sunucu oturumu geri vermedi: " + loop.error;
        if (loop.exhausted) return "Yeniden bağlanılamadı: " + loop.error;
        String text = "Yeniden bağlanılıyor… (deneme " + Math.max(1, loop.tries) + "/"
                + ReconnectLoop.ATTEMPTS + ")";
        long left = loop.retryAt - SystemClock.elapsedRealtime();
        if (loop.retryAt > 0 && left > 0)
            text += "\n" + loop.error + "\nSonraki deneme " + (left + 999) / 1000 + " sn sonra.";
        return text;
    }

    void update() {
        if (!dialog.isShowing()) return;
        dialog.setMessage(text(loop));
        if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(
                    loop.denied || loop.exhausted ? "Girişe dön" : "İptal");
    }

    void close() {
        dialog.dismiss();
    }
}
