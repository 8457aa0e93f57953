/*
 * Runs screen capture as a foreground service. onStartCommand posts an ongoing, low-importance
 * notification and enters the foreground, with the media-projection type from API 29 on. It then
 * raises the static ready flag, and onDestroy lowers it again; callers check isReady before
 * capturing.
 */
package com.elmerio.meeting;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/** 屏幕共享前台服务：MediaProjection 须在 mediaProjection 类型的前台服务里采集。 */
public class ScreenShareService extends Service {
    private static final String CHANNEL = "mimi-share";
    private static final int NOTIFICATION_ID = 1;
    /**
     * volatile, so a write made in the service callbacks is seen by readers on any thread.
     */
    private static volatile boolean ready;

    /** 进入前台后为 true，服务销毁后为 false。 */
    public static boolean isReady() { return ready; }

    public static void resetReady() { ready = false; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder b;
        // Notification channels exist only from API 26. Creating a channel that already exists
        // with the same values does nothing, so repeated starts need no guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "屏幕共享", NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        Notification n = b.setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("正在共享屏幕")
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, n);
        }
        ready = true;
        // The system does not recreate the service after killing the process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        ready = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
