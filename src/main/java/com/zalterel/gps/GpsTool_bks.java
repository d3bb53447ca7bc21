/*
 * Offers the same static API as GpsTool, but reads positions through the fused location provider
 * client. init stores the Activity both here and in GpsTool, so that GpsService can find it, and
 * creates the client. startLocation registers a high-accuracy update request whose callback only
 * ends one-shot mode. Positions reach the listener from getLocationMessage, which reads the
 * client's last location once when time is 0, or every time milliseconds on the UI thread through
 * a Timer. stopLocation removes the request and cancels the timer, and the service helpers also
 * write GpsTool's static fields, which GpsService reads.
 */
package com.zalterel.gps;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Timer;
import java.util.TimerTask;

public class GpsTool_bks {

    static FusedLocationProviderClient fusedLocationClient;
    static LocationManager locationManager;
    static OnLocationListener onLocationListener;

    public static Activity context;

    public static String sTitle;
    public static String sMsg;
    public static int sId;

    public interface OnLocationListener {
        void onGetLocation(Double latitude, Double longitude);

        void onGpsState(Boolean havePermission, String errMessage);
    }

    /**
     * 初始化
     *
     * @param context
     */
    public static void init(Activity context) {
        GpsTool_bks.context = context;
        // GpsService builds its notification's tap target from GpsTool.context, so that field must
        // be set here too.
        GpsTool.context = context;
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    /**
     * A time of 0 means one read with no timer, so timer is non-null only while periodic reads
     * run.
     */
    private static int time;
    private static Timer timer;

    /**
     * 开始定位
     */
    public static void startLocation(int time, int distance0, OnLocationListener onLocationListener) {
        GpsTool_bks.time = time;
        GpsTool_bks.onLocationListener = onLocationListener;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Unlike GpsTool, a missing permission is reported through onGpsState, so
            // onLocationListener must be non-null here or this call throws.
            onLocationListener.onGpsState(false, "无权限");
            return;
        }
        stopLocation();

        long period = time;
        LocationRequest.Builder builder = new LocationRequest.Builder(period);
        builder.setPriority(Priority.PRIORITY_HIGH_ACCURACY);
        builder.setIntervalMillis(period);
        // A first result is accepted without waiting for a high-accuracy fix.
        builder.setWaitForAccurateLocation(false);
        builder.setMinUpdateDistanceMeters(distance0);
        // The callback runs on the calling thread's Looper, and its only effect is to stop updates
        // in one-shot mode.
        fusedLocationClient.requestLocationUpdates(builder.build(), locationCallback, Looper.myLooper());
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // With time 0, the position is read once right away and no timer starts. This also keeps a
        // zero period away from Timer.schedule, which would throw IllegalArgumentException.
        if (time == 0) {
            getLocationMessage();
            return;
        }
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The Timer runs on its own background thread, so each read is posted to the
                // Activity's UI thread, where the task listeners are attached.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getLocationMessage();
                    }
                });
            }
        };
        // The delay is 0 and then the period applies: with time 5000, reads happen at 0, 5 and 10
        // seconds and continue until stopLocation cancels the timer.
        timer.schedule(timerTask, 0, period);

    }

    private static void getLocationMessage() {
        // The permission is checked again on every tick because it can be revoked while the timer
        // runs; without it, the tick returns silently.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // getLastLocation can succeed with a null location when no fix is cached, and then nothing
        // is delivered.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(context, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            double latitude = location.getLatitude();
                            double longitude = location.getLongitude();
                            if (onLocationListener != null) {
                                onLocationListener.onGetLocation(latitude, longitude);
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (onLocationListener != null) {
                            onLocationListener.onGpsState(false, e.getMessage());
                        }
                    }
                });
    }

    /**
     * 停止定位
     */
    public static void stopLocation() {
        // Any exception from the removal or the cancel is printed and swallowed, so stopping does
        // not pass an exception to the caller.
        try {
            if (fusedLocationClient != null) {
                fusedLocationClient.removeLocationUpdates(locationCallback);
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The position data in the result is ignored; fixes reach the listener only through
     * getLocationMessage.
     */
    private static final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // In one-shot mode, the first update result ends the request.
            if (time == 0) {
                stopLocation();
            }
        }
    };

    public static void startService(Activity context, String title, String msg, int id) {
        Intent intent = new Intent(context, GpsService.class);
        intent.putExtra("cmd", 0);
        intent.putExtra("title", title);
        intent.putExtra("msg", msg);
        intent.putExtra("id", id);
        // The chained assignments keep both classes' fields equal, so GpsService, which reads
        // GpsTool's fields, shows these values.
        sTitle = GpsTool.sTitle = title;
        sMsg = GpsTool.sMsg = msg;
        sId = GpsTool.sId = id;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void updateNotifation(Activity context, String title, String msg, int id) {
        Intent intent = new Intent(context, GpsService.class);
        // cmd 1 asks a running GpsService to rebuild its notification from the values set below.
        intent.putExtra("cmd", 1);
        intent.putExtra("title", title);
        intent.putExtra("msg", msg);
        intent.putExtra("id", id);
        sTitle = GpsTool.sTitle = title;
        sMsg = GpsTool.sMsg = msg;
        sId = GpsTool.sId = id;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopService(Activity context) {
        Intent intent = new Intent(context, GpsService.class);
        context.stopService(intent);
    }

    /**
     * Works like GpsTool.showNotification, except that auto-cancel is never set, so the
     * notification stays after it is tapped.
     */
    public static void showNotification(Activity context, String channelId, String channelName,
                                        String title, String text, int smallIcon, int largeIcon, boolean isSound, String data, int nId, int type) {
        if (TextUtils.isEmpty(channelId)) channelId = "notifation";
        if (TextUtils.isEmpty(channelName)) channelName = "通知";
        if (nId == 0) {
            nId = 9988772;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //通知渠道的id
            String id = channelId;
            //用户可以看到的通知渠道的名字.
            CharSequence name = channelName;
            //用户可以看到的通知渠道的描述
            String description = channelName;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            if (!isSound) {
                mChannel.setSound(null, null);
            }
            //配置通知渠道的属性
            mChannel.setDescription(description);
            //最后在notificationmanager中创建该通知渠道
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            if (notificationManager != null) {
                // An existing channel is kept as it is, so isSound applies only when a channel id
                // is first created.
                if (notificationManager.getNotificationChannel(channelId) == null) {
                    notificationManager.createNotificationChannel(mChannel);
                }
            }
        }

        Notification.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new Notification.Builder(context, channelId)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(smallIcon)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        } else {
            mBuilder = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(smallIcon)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        }
        Intent intent = new Intent(context, context.getClass());
        if (!TextUtils.isEmpty(data)) {
            intent.putExtra("data", data);
        }
        intent.putExtra("type", type);//推送的类型
        // Using nId as the request code with FLAG_UPDATE_CURRENT gives one PendingIntent per id,
        // carrying the newest extras.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, nId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(mPendingIntent);
        NotificationManager nm_getui = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm_getui != null) {
            nm_getui.notify(nId, mBuilder.build());
        }
    }
}
