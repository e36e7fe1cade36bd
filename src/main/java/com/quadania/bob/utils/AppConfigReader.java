package com.quadania.bob.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/** Reads the application's meta-data from the manifest. */
public class AppConfigReader {

    /** The value under name as text, or "" when the manifest has none. */
    public static String getMetadataValue(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(name) != null) {
                return String.valueOf(info.metaData.get(name));
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return "";
    }
}
