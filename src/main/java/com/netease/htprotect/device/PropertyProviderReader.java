/*
 * Returns a system property only when a content provider with a certain authority is registered,
 * and null otherwise. The provider check gates the read, so a missing provider gives null, while
 * an unset property gives the empty default.
 */
package com.netease.htprotect.device;

import android.content.Context;

/**
 * Provider properties reader
 */
public final class PropertyProviderReader {

    /**
     * Fetch property from provider
     *
     * @param context current context
     * @return obtained string, i.e. identifier
     */
    public static String getProviderProperty(final Context context) {
        final String authority = decodeString(new char[]{}, "");
        // resolveContentProvider finds no match and any lookup error both count as absent here.
        final boolean provider = SystemUtils.hasProvider(context, authority);
        if (!provider) {
            return null;
        }
        final String key = decodeString(new char[]{}, "");
        // getSystemProperty returns the "" default when the property is unset or the reflective
        // read fails.
        return SystemUtils.getSystemProperty(key, "");
    }

    /**
     * Decodes an obfuscated string literal.
     */
    private static String decodeString(char[] chars, String key) {
        // Rewrites the array in place, using the same scheme as the other readers but with this
        // class's constants.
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
            f = (f + 246) & 0xff;
            f = (((f << 7) & 0xff) ^ ((f >> 1) & 0xff)) & 0xff;
            f = (f - 10) & 0xff;
            f = ((f << 5) & 0xff | (f >> 3) & 0xff) & 0xff;
            f = (f ^ key.charAt(i % keyLen)) & 0xff;
            chars[i] = (char) f;
        }
        return new String(chars);
    }
}
