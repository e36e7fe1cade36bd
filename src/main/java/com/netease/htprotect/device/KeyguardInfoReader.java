package com.netease.htprotect.device;

import android.app.KeyguardManager;
import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reads a string from the keyguard system service by reflectively invoking a no-argument method on
 * the manager's runtime class. setAccessible lets a non-public method be called. A missing service
 * yields null, and any lookup, access or cast failure is caught and also yields null.
 */
public final class KeyguardInfoReader {

    public static String getSystemInfo(Context ctx) {
        try {
            KeyguardManager mgr = (KeyguardManager) ctx.getSystemService(decode(new char[]{}, ""));
            if (mgr == null) return null;

            // The lookup runs against mgr.getClass(), so the method must be declared on that exact
            // runtime class rather than inherited.
            Method m = mgr.getClass().getDeclaredMethod(decode(new char[]{}, ""));
            m.setAccessible(true);
            return (String) m.invoke(mgr);
        } catch (Exception ignored) {
        }
        return null;
    }

    // 解码混淆字符串
    private static String decode(char[] chars, String key) {
        int keyLength = key.length();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c > '\u00ff') {
                chars[i] = (char) ((c ^ 0xff & key.charAt(i % keyLength)) & 0xffff);
            } else {
                int step1 = ((((c << 7 | c >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 252 & 0xff;
                int step2 = ((step1 << 7 & 0xff ^ step1 >> 1 & 0xff) & 0xff) - 4 & 0xff;
                chars[i] = (char) (((step2 << 5 & 0xff | step2 >> 3 & 0xff) & 0xff ^ key.charAt(i % keyLength)) & 0xff & 0xff);
            }
        }
        return new String(chars);
    }

}
