/*
 * Runs DeviceIdentity.queryProvider with the stored context as a Runnable, and discards any
 * Exception so the executing thread carries on.
 */
package com.netease.htprotect.device;

import android.content.Context;

final class AppInitRunnable implements Runnable {
    final Context appContext;

    AppInitRunnable(Context context) {
        this.appContext = context;
    }

    @Override
    public final void run() {
        try {
            DeviceIdentity.queryProvider(this.appContext);
        } catch (Exception ignored) {
        }
    }
}
