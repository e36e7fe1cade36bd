/*
 * Writes SDK errors to the Android log under the tag GADC, with the throwable's stack trace.
 */
package com.quadania.mobileappsdk.datasdk.internal;

import android.util.Log;

public class GADCLog {
    private static final String TAG = "GADC";

    public static void e(Throwable throwable, String message) {
        Log.e(TAG, message, throwable);
    }
}
