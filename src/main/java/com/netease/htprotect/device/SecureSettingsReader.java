/*
 * Reads one value from Settings.Secure under a key that is built inline from a char array. Unlike
 * the other readers it has no decode helper; the loop bound and the key index are fixed in the
 * loop itself. Any exception, including one from building the key, gives null.
 */
package com.netease.htprotect.device;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

/**
 * Secure settings reader
 */
public final class SecureSettingsReader {

    public static String getSecureSettingId(final Context context) {
        try {
            final ContentResolver resolver = context.getContentResolver();
            // Decode the settings key in place
            final char[] chars = {};
            // The loop reads exactly four elements, and i % 6 stays below four here, so both the
            // array and the key literal need at least four chars, or the index error is caught and
            // null is returned.
            for (int i = 0; i < 4; i++) {
                char charAt = chars[i];
                if (charAt > 0xff) {
                    chars[i] = (char) ((charAt ^ ("".charAt(i % 6) & 0xFF)) & 0xFFFF);
                } else {
                    int f = ((charAt << 7) | (charAt >> 1)) & 0xff;
                    f = (f + i) & 0xff;
                    f = (f ^ i) & 0xff;
                    f = (f + 134) & 0xff;
                    f = (((f << 7) & 0xff) ^ ((f >> 1) & 0xff)) & 0xff;
                    f = (f - 122) & 0xff;
                    f = ((f << 5) & 0xff | (f >> 3) & 0xff) & 0xff;
                    f = (f ^ "".charAt(i % 6)) & 0xff;
                    chars[i] = (char) f;
                }
            }
            final String key = new String(chars);
            // Returns null when no value is stored under this key.
            return Settings.Secure.getString(resolver, key);
        } catch (final Exception e) {
            return null;
        }
    }
}
