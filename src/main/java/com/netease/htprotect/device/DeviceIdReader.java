package com.netease.htprotect.device;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Returns a 32-character device identifier, trying a Settings.Global value first and then a
 * no-argument method looked up by reflection on a system service. A candidate of any other length
 * is ignored. Null is returned when neither source yields one, or when any step throws, since
 * every exception is swallowed.
 */
public final class DeviceIdReader {

    private static final int ID_LENGTH = 32;

    public static String getDeviceId(Context ctx) {
        try {
            String first = Settings.Global.getString(ctx.getContentResolver(), decode(new char[]{}, ""));
            if (!TextUtils.isEmpty(first) && first.length() == ID_LENGTH) {
                return first;
            }

            // The service is consulted only when the settings value is empty or not exactly
            // ID_LENGTH long; a missing service ends the search with null.
            Object svc = ctx.getSystemService(decode(new char[]{}, ""));
            if (svc == null) return null;

            // getDeclaredMethod only sees methods declared on the service's runtime class itself,
            // and a non-String return makes the cast throw into the catch.
            Method m = svc.getClass().getDeclaredMethod(decode(new char[]{}, ""));
            String second = (String) m.invoke(svc);
            if (second != null && second.length() == ID_LENGTH) {
                return second;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    // 解码混淆字符串
    private static String decode(char[] chars, String key) {
        // This is the same in-place decoding scheme as in the other classes; only the two
        // constants added and subtracted in the low-byte branch differ.
        int keyLength = key.length();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c > '\u00ff') {
                chars[i] = (char) ((c ^ 0xff & key.charAt(i % keyLength)) & 0xffff);
            } else {
                int step1 = ((((c << 7 | c >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 253 & 0xff;
                int step2 = ((step1 << 7 & 0xff ^ step1 >> 1 & 0xff) & 0xff) - 3 & 0xff;
                chars[i] = (char) (((step2 << 5 & 0xff | step2 >> 3 & 0xff) & 0xff ^ key.charAt(i % keyLength)) & 0xff & 0xff);
            }
        }
        return new String(chars);
    }

}
