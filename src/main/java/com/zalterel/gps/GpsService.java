/*
 * Runs as a foreground service whose only job is to keep an ongoing notification posted. The
 * notification is built from GpsTool.sTitle, sMsg and sId, which the start and update helpers set
 * before sending their intents. onCreate posts it on the first start, a start command whose extra
 * "cmd" equals 1 rebuilds it from the current values, and onDestroy removes it.
 */
package com.zalterel.gps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class GpsService extends Service {

    /**
     * Assigned in onCreate before the first startForeground call, which needs it to register the
     * channel.
     */
    NotificationManager notificationManager;
    boolean isrun = false;

    public GpsService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Any exception from building or posting the notification is swallowed, so a bad icon id
        // leaves the service running without a foreground notification.
        try {
            startForeground(GpsTool.sTitle, GpsTool.sMsg, GpsTool.sId);
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // A missing extra reads as -1. The value 0 sent by the start helper does nothing here,
            // because onCreate has already posted the notification.
            int cmd = intent.getIntExtra("cmd", -1);
            if (cmd == 1) {
                try {
                    startForeground(GpsTool.sTitle, GpsTool.sMsg, GpsTool.sId);
                } catch (Exception e) {
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isrun = false;
        // The flag overload exists from API 24, and both branches remove the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
    }

    private void startForeground(String title, String msg, int icon) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering the same channel id again on each rebuild does not create a second
            // channel.
            NotificationChannel mChannel = new NotificationChannel("keeplive", "keeplive", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Tapping the notification opens the activity class passed to GpsTool.init, or the app's
        // launcher activity when the system restarted the service in a new process.
        Intent intent = GpsTool.context != null ? new Intent(this, GpsTool.context.getClass())
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.setAction(Intent.ACTION_MAIN);
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Log.i("xtf", "startForeground:\n" + title + "\n" + msg);
        Notification notification = new NotificationCompat.Builder(this, "keeplive")
                .setContentTitle(title)
                .setSmallIcon(icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), icon))
                .setContentText(msg)
                .setContentIntent(mPendingIntent)
                .build();
        Log.i("xtf", "startForeground:\n" + title + "\n" + msg);
        // A fixed id makes every rebuild replace the one notification instead of adding another.
        int id = 6234542;
        startForeground(id, notification);
        sendBroadcast(new Intent("com.zalterel.keeplive.notfation"));
    }
}
