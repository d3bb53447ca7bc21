/*
 * Provides static, app-wide access to GPS fixes, a keep-alive foreground service and one-off
 * notifications. init must run first, because the start methods use the stored Activity for
 * permission checks and use the LocationManager that init creates. startLocation and
 * startLocations both clear earlier updates and register the single shared locationListener on the
 * GPS provider. That listener passes each fix to whichever callback fields are set, and it stops
 * after one fix when time is 0. startService and updateNotifation store the notification text in
 * static fields before starting GpsService, which reads those fields rather than the intent
 * extras.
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
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Timer;

public class GpsTool {

    static LocationManager locationManager;
    /**
     * Both callback fields can be set at once, by startLocation and by startLocations, and each
     * fix is then delivered to both; nothing here clears either field.
     */
    static OnLocationListener onLocationListener;

    static OnLocationListener1 onLocationListener1;

    /**
     * Holds the last Activity passed to init. GpsService opens this Activity's class when its
     * notification is tapped.
     */
    public static Activity context;

    /**
     * These three are read by GpsService each time it builds its notification, so they must be
     * assigned before the service is started or updated.
     */
    public static String sTitle;
    public static String sMsg;
    public static int sId;

    static boolean havaBackData;

    /**
     * Holds the interval from the latest start call. A value of 0 makes the listener stop updates
     * after the first fix.
     */
    static int time;
    static Timer timer;

    public interface OnLocationListener {

        void onGetLocation(Double latitude, Double longitude);

        void onGpsState(Boolean havePermission, String errMessage);
    }

    public interface OnLocationListener1 {

        void onGetLocation(Double latitude, Double longitude, Double speed, Double altitude,
                           Double bearing, Double radius, Double altitudeAcc);

        void onGpsState(Boolean havePermission, String errMessage);
    }

    /**
     * 初始化
     *
     * @param context
     */
    public static void init(Activity context) {
        GpsTool.context = context;
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * 开始定位
     */
    public static void startLocation(int time, int distance0, OnLocationListener onLocationListener) {
        // The time and callback are stored before the permission check. A call without permission
        // therefore keeps them, but returns without registering and without reporting through
        // onGpsState.
        GpsTool.time = time;
        GpsTool.onLocationListener = onLocationListener;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Removing the listener and cancelling any timer first lets a repeated call replace the
        // previous interval and distance.
        stopLocation();
        // Updates come at most every time milliseconds and only after a move of distance0 metres.
        // They are delivered on the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, time, distance0, locationListener);
    }

    /**
     * 开始定位
     */
    public static void startLocations(int time, int distance, OnLocationListener1 onLocationListener1) {
        GpsTool.time = time;
        // Only onLocationListener1 is replaced here. A callback set by an earlier startLocation
        // stays registered and keeps receiving latitude and longitude.
        GpsTool.onLocationListener1 = onLocationListener1;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        stopLocation();
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, time, distance, locationListener);
    }

    //根据缓存位置经纬度
    private static void backLocation() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Returns the cached GPS fix, which is null when the provider has none; in that case
            // no callback is made.
            Location l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (l != null) {
                havaBackData = true;
                onLocationListener.onGetLocation(l.getLatitude(), l.getLongitude());
            }
        }
    }

    /**
     * 获取上次记录位置经纬度
     */
    public static String getLastLocation() {
        // This read does no permission check of its own, so it throws SecurityException when
        // location permission is missing.
        Location l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (l != null) {
            // Vertical accuracy exists from API 26. Older devices get "0" in the last field, so
            // the string always has seven fields.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return l.getLatitude() + "," + l.getLongitude() + "," + l.getSpeed() + "," + l.getAltitude()
                        + "," + l.getBearing() + "," + l.getAccuracy() + "," + l.getVerticalAccuracyMeters();
            } else {
                return l.getLatitude() + "," + l.getLongitude() + "," + l.getSpeed() + "," + l.getAltitude()
                        + "," + l.getBearing() + "," + l.getAccuracy() + "," + "0";
            }
        }
        // The fields are, in order: latitude, longitude, speed, altitude, bearing, horizontal
        // accuracy and vertical accuracy. For example, a stationary fix could read
        // "31.2,121.5,0.0,12.0,0.0,5.0,3.0".
        return "0,0,0,0,0,0,0";
    }

    static LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            if (location != null) {
                // With time 0 the listener is removed before the fix is delivered. The current fix
                // still reaches the callbacks, but no further fixes come.
                if (time == 0) {
                    stopLocation();
                }
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                if (onLocationListener != null) {
                    onLocationListener.onGetLocation(latitude, longitude);
                }
                if (onLocationListener1 != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        onLocationListener1.onGetLocation(latitude, longitude, ((double) location.getSpeed()),
                                location.getAltitude(), ((double) location.getBearing()), ((double) location.getAccuracy()),
                                ((double) location.getVerticalAccuracyMeters()));
                    } else {
                        onLocationListener1.onGetLocation(latitude, longitude, ((double) location.getSpeed()),
                                location.getAltitude(), ((double) location.getBearing()), ((double) location.getAccuracy()), 0.0);
                    }
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };


    /**
     * 停止定位
     */
    public static void stopLocation() {
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The extras are attached, but GpsService reads the static fields set below, so those fields
     * are what the notification shows.
     */
    public static void startService(Activity context, String title, String msg, int id) {
        Intent intent = new Intent(context, GpsService.class);
        intent.putExtra("cmd", 0);
        intent.putExtra("title", title);
        intent.putExtra("msg", msg);
        intent.putExtra("id", id);
        sTitle = title;
        sMsg = msg;
        sId = id;
        // From API 26, a service started this way must call startForeground shortly after
        // starting, and GpsService does so in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Sends cmd 1, which makes a running GpsService rebuild its notification from the new static
     * values. If the service was not running, onCreate builds the notification instead.
     */
    public static void updateNotifation(Activity context, String title, String msg, int id) {
        Intent intent = new Intent(context, GpsService.class);
        intent.putExtra("cmd", 1);
        intent.putExtra("title", title);
        intent.putExtra("msg", msg);
        intent.putExtra("id", id);
        sTitle = title;
        sMsg = msg;
        sId = id;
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
     * Posts a notification whose tap reopens the caller's Activity class with data and type as
     * extras. An empty channel id or name and an nId of 0 fall back to fixed defaults.
     */
    public static void showNotification(Activity context, String channelId, String channelName,
                                        String title, String text, int smallIcon, int largeIcon, boolean isSound, String data, int nId, int type, boolean autoClose) {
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
            // The sound setting, name and importance apply only when the channel is first created.
            // The check below leaves an existing channel id unchanged, so a later call with a
            // different isSound has no effect on it.
            if (!isSound) {
                mChannel.setSound(null, null);
            }
            //配置通知渠道的属性
            mChannel.setDescription(description);
            //最后在notificationmanager中创建该通知渠道
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            if (notificationManager != null) {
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
                    .setAutoCancel(autoClose)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        } else {
            mBuilder = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(smallIcon)
                    .setAutoCancel(autoClose)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        }
        Intent intent = new Intent(context, context.getClass());
        if (!TextUtils.isEmpty(data)) {
            intent.putExtra("data", data);
        }
        intent.putExtra("type", type);//推送的类型
        // Using nId as the request code keeps one PendingIntent per notification id.
        // FLAG_UPDATE_CURRENT replaces its extras, so reposting the same id carries the newest
        // data and type.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, nId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(mPendingIntent);
        NotificationManager nm_getui = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm_getui != null) {
            // Posting with an id that is already shown replaces that notification.
            nm_getui.notify(nId, mBuilder.build());
        }
    }
}
