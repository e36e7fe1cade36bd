/*
 * Looks up one value in the secure settings table. It accepts the value only if it is non-empty,
 * exactly 36 characters long and different from one rejected constant. Otherwise, or on any
 * exception, it returns null.
 */
package com.netease.htprotect.device;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public final class SecureSettingsIdReader {

    public static String getSecureSettingsId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), decodeString(new char[]{}, ""));
            // TextUtils.isEmpty is checked first, so a null lookup result never reaches length()
            // or equals().
            if (!TextUtils.isEmpty(id) && id.length() == 36 && !decodeString(new char[]{}, "").equals(id)) {
                return id;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    // Decodes an embedded obfuscated string in place using the given key.
    private static String decodeString(char[] cArr, String str) {
        // This is the same per-character transform as the other readers but with its own add and
        // subtract constants, so its output differs from theirs for the same input.
        int length = str.length();
        for (int i = 0; i < cArr.length; i++) {
            char c = cArr[i];
            if (c > '\u00ff') {
                cArr[i] = (char) ((c ^ 0xff & str.charAt(i % length)) & 0xffff);
            } else {
                int stage1 = ((((c << 7 | c >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 18 & 0xff;
                int stage2 = ((stage1 << 7 & 0xff ^ stage1 >> 1 & 0xff) & 0xff) - 238 & 0xff;
                cArr[i] = (char) (((stage2 << 5 & 0xff | stage2 >> 3 & 0xff) & 0xff ^ str.charAt(i % length)) & 0xff & 0xff);
            }
        }
        return new String(cArr);
    }
}
