package com.quadania.mobileappsdk.common;

import android.content.Context;

/** Looks resources up by name, so that SDK code needs no R class of the app. */
public class ResourceUtil {

    /** The id of the app's string resource called name (its language follows the device), or 0. */
    public static int getStringIdForSDKLanguage(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
