/*
 * Calls a named method on a content provider and returns a string from the resulting Bundle, but
 * only when its status field equals zero. The steps are: parse the URI, acquire a client, make the
 * call, release the client, check the status, then read the value. A missing provider, a null
 * Bundle, a non-zero or absent status, or any exception all give null.
 */
package com.netease.htprotect.device;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * Reads bundle identifiers supplied through a provider call.
 */
public final class ProviderBundleIdReader {

    public static String getProviderBundleId(final Context context) {
        final Uri uri = Uri.parse(decodeString(new char[]{}, ""));
        try {
            final ContentResolver resolver = context.getContentResolver();
            // Null means no provider serves the URI's authority, so nothing is called.
            final ContentProviderClient client = resolver.acquireContentProviderClient(uri);
            if (client == null) {
                return null;
            }
            final String method = decodeString(new char[]{}, "");
            Bundle result;
            try {
                // Extras and the argument string are both null, so the provider must answer from
                // the method name alone.
                result = client.call(method, null, null);
            } finally {
                // Releasing in finally frees the client even when call throws.
                client.release();
            }
            if (result == null) {
                return null;
            }
            final String errorKey = decodeString(new char[]{}, "");
            // A default of -1 makes a missing status key count as failure, so only an explicit 0
            // gets through.
            final int errorCode = result.getInt(errorKey, -1);
            if (errorCode == 0) {
                final String bundleKey = decodeString(new char[]{}, "");
                // Null if the Bundle holds no value under this key.
                return result.getString(bundleKey);
            }
        } catch (final Exception e) {
        }
        return null;
    }

    /**
     * Decodes an obfuscated string literal.
     */
    private static String decodeString(char[] chars, String key) {
        // Rewrites the caller's array in place; the key must be non-empty whenever chars is
        // non-empty.
        int keyLen = key.length();
        for (int i = 0; i < chars.length; i++) {
            char charAt = chars[i];
            if (charAt > 0xff) {
                chars[i] = (char) ((charAt ^ (key.charAt(i % keyLen) & 0xFF)) & 0xFFFF);
                continue;
            }
            int f = ((charAt << 7) | (charAt >> 1)) & 0xff;
            f = (f + i) & 0xff;
            f = (f ^ i) & 0xff;
            f = (f + 91) & 0xff;
            f = (((f << 7) & 0xff) ^ ((f >> 1) & 0xff)) & 0xff;
            f = (f - 165) & 0xff;
            f = ((f << 5) & 0xff | (f >> 3) & 0xff) & 0xff;
            f = (f ^ key.charAt(i % keyLen)) & 0xff;
            chars[i] = (char) f;
        }
        return new String(chars);
    }
}
