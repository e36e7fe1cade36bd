/*
 * Reads an identifier from a content provider, but only when a system property matches an expected
 * value. Every failure path yields null rather than throwing.
 */
package com.netease.htprotect.device;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public final class ProviderIdReader {

    public static String getProviderId(Context context) {
        // Any property value other than the expected one skips the query entirely and returns
        // null.
        if (!decodeString(new char[]{}, "").equals(SystemUtils.getSystemProperty(decodeString(new char[]{}, ""), decodeString(new char[]{}, "")))) {
            return null;
        }
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse(decodeString(new char[]{}, ""));
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            // Only the first row is read. A null cursor or an empty result falls through to the
            // null return.
            if (cursor != null && cursor.moveToFirst()) {
                String id = cursor.getString(cursor.getColumnIndexOrThrow(decodeString(new char[]{}, "")));
                // An empty string counts the same as no value.
                if (!TextUtils.isEmpty(id)) {
                    return id;
                }
            }
            return null;
        } catch (Exception ignored) {
            return null;
        } finally {
            // This runs on every exit path, including the early returns inside the try and the
            // caught exceptions.
            SystemUtils.closeQuietly(cursor);
        }
    }

    // Decodes an embedded obfuscated string in place using the given key.
    private static String decodeString(char[] cArr, String str) {
        // Characters above 0xff are XORed with the key character at i modulo key length. Lower
        // ones pass through byte-masked rotate, add and shift steps before that XOR. The key must
        // be non-empty whenever the array is non-empty, or the modulo throws ArithmeticException.
        int length = str.length();
        for (int i = 0; i < cArr.length; i++) {
            char c = cArr[i];
            if (c > '\u00ff') {
                cArr[i] = (char) ((c ^ 0xff & str.charAt(i % length)) & 0xffff);
            } else {
                int stage1 = ((((c << 7 | c >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 26 & 0xff;
                int stage2 = ((stage1 << 7 & 0xff ^ stage1 >> 1 & 0xff) & 0xff) - 230 & 0xff;
                cArr[i] = (char) (((stage2 << 5 & 0xff | stage2 >> 3 & 0xff) & 0xff ^ str.charAt(i % length)) & 0xff & 0xff);
            }
        }
        return new String(cArr);
    }
}
