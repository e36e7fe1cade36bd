/*
 * Keeps typed settings in one private SharedPreferences file through static calls. init must run
 * before any get or put, because until then the static field is null and every call throws a
 * NullPointerException. The application context is used so that no activity is held. Puts use
 * apply, which writes in the background; the new value can be read at once.
 */
package com.ralvidor.video.storage;

import android.content.Context;
import android.content.SharedPreferences;

/** The voice engine's settings, kept in the app's SharedPreferences; init comes first. */
public class PreferenceStore {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("ralvidor_store", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
