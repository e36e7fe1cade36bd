package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.UUID;

/**
 * Stand-in for the push SDK's entry point. initialize starts the app's PushService subclass and
 * hands the app's GTIntentService subclass, both found through the manifest, this device's client
 * id, which is made once on the device and kept in its preferences.
 */
public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        ServiceInfo[] services;
        try {
            services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (services == null) {
            return;
        }
        for (ServiceInfo service : services) {
            Class<?> type;
            try {
                type = Class.forName(service.name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            Intent intent = new Intent().setClassName(context, service.name);
            if (PushService.class.isAssignableFrom(type)) {
                context.startService(intent);
            } else if (GTIntentService.class.isAssignableFrom(type)) {
                context.startService(intent.setAction(GTIntentService.ACTION_CLIENT_ID)
                        .putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId(context)));
            }
        }
    }

    private static String clientId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("push_sdk", Context.MODE_PRIVATE);
        String id = prefs.getString("client_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("client_id", id).apply();
        }
        return id;
    }
}
