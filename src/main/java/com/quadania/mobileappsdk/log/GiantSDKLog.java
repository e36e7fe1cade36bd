package com.quadania.mobileappsdk.log;

import android.util.Log;

/** The base SDK's log: each line goes to Android's log under the caller's tag. */
public class GiantSDKLog {
    private static final GiantSDKLog INSTANCE = new GiantSDKLog();

    public static GiantSDKLog getInstance() {
        return INSTANCE;
    }

    public void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
