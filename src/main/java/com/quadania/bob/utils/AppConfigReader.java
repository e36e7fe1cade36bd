package com.quadania.bob.utils;

import android.content.Context;

import com.quadania.mobileappsdk.datasdk.data.GADCApp;

/** Reads the application's meta-data from the manifest. */
public class AppConfigReader {

    /** The value under name as text, or "" when the manifest has none. */
    public static String getMetadataValue(Context context, String name) {
        String value = GADCApp.getMetadata(context, name);
        return value == null ? "" : value;
    }
}
