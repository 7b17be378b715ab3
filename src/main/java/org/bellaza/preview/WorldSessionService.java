/*
 * Keeps the process, and with it the game session, alive while the world screen is in the
 * background. The world screen holds the service while a session is open and releases it when the
 * session closes. While held and backgrounded the service runs in the foreground with an ongoing
 * notification, so the system does not stop the connection; back in front it drops to a plain
 * started service. background has no effect unless the service is held.
 */
package org.bellaza.preview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public final class WorldSessionService extends Service {
    private static final String CHANNEL = "world-session";
    private static final int NOTIFICATION = 7;
    private static boolean held, background;

    static synchronized void hold(Context context) {
        held = true;
        start(context);
    }

    static synchronized void background(Context context, boolean value) {
        if (background == value) return;
        background = value;
        if (held) start(context);
    }

    static synchronized void release(Context context) {
        if (!held) return;
        held = false; background = false;
        context.stopService(new Intent(context, WorldSessionService.class));
    }

    private static void start(Context context) {
        try {
            context.startService(new Intent(context, WorldSessionService.class));
        } catch (RuntimeException refused) {
            // The system refuses started services for apps it already counts as background.
            Log.w("OpenKOPreview", "WORLD_SERVICE refused", refused);
        }
    }

    static synchronized boolean held() { return held; }

    static synchronized boolean backgrounded() { return held && background; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (!held()) { stopSelf(); return START_NOT_STICKY; }
        if (backgrounded()) {
            try {
                startForeground(NOTIFICATION, notification());
            } catch (RuntimeException refused) {
                Log.w("OpenKOPreview", "WORLD_SERVICE foreground refused", refused);
            }
        } else stopForeground(true);
        return START_NOT_STICKY;
    }

    private Notification notification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Oyun oturumu",
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else builder = new Notification.Builder(this);
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return builder.setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Oyun oturumu açık")
                .setContentText("Karakterin arka planda oyunda kalıyor.")
                .setOngoing(true).build();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
