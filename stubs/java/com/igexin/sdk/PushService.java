package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Stand-in for the push SDK's long-running connection service: it stays started and binds nothing. */
public class PushService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
