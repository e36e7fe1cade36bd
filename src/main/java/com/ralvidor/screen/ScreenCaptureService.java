package com.ralvidor.screen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.unity3d.player.R;

/**
 * The foreground service of type mediaProjection that Android 10 and later require while the app
 * records the screen. Started with the capture screen's OK answer, it goes to the foreground and
 * then hands the answer to ScreenRecordWrapper, which stops it when the recording ends.
 */
public class ScreenCaptureService extends Service {
    static final String EXTRA_RESULT_CODE = "resultCode";
    static final String EXTRA_DATA = "data";
    private static final String CHANNEL_ID = "ScreenRecord";
    private static final int NOTIFICATION_ID = 2004;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(R.drawable.notify_icon)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        ScreenRecordWrapper.getInstance().start(getApplicationContext(),
                intent.getIntExtra(EXTRA_RESULT_CODE, 0), (Intent) intent.getParcelableExtra(EXTRA_DATA));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
