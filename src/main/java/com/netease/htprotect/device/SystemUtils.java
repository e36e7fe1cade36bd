package com.netease.htprotect.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Method;
import java.security.MessageDigest;

/**
 * System utilities proxy
 */
public class SystemUtils {

    private final static String digestAlgorithm = decodeString(new char[]{}, "");

    /**
     * Digest signature
     *
     * @param signature signature object
     * @return string representation
     */
    private static String signatureDigest(final Signature signature) {
        byte[] bytes = signature.toByteArray();
        try {
            MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
            bytes = digest.digest(bytes);
            final StringBuilder buffer = new StringBuilder();
            for (final byte b : bytes) {
                final String string = Integer.toHexString(0x100 | (0xff & b)).substring(1, 3);
                buffer.append(string);
            }
            return buffer.toString();
        } catch (final Exception ignore) {
        }
        return null;
    }

    /**
     * Get system property.
     *
     * @param key   key
     * @param value default value
     * @return string value of the property (or default)
     */
    public static String getSystemProperty(String key, String value) {
        try {
            final Class<?> clazz = Class.forName(decodeString(new char[]{}, ""));
            final Method m = clazz.getMethod(decodeString(new char[]{}, ""), String.class, String.class);
            value = (String) m.invoke(clazz, key, value);
        } catch (final Exception ignore) {
            // Ignore
        }
        return value;
    }

    /**
     * Close closeable object quietly
     *
     * @param closeable closeable object
     */
    public static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final Throwable ignore) {
                // Ignore
            }
        }
    }

    /**
     * Check package existence
     *
     * @param context     context
     * @param packageName package name
     * @return true if package presents
     */
    public static boolean hasPackage(final Context context, final String packageName) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            final PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            if (info != null) {
                return true;
            }
        } catch (final Exception ignore) {
        }
        return false;
    }

    /**
     * Check file existence
     *
     * @param path file path string
     * @return true if file exists
     */
    public static boolean fileExists(final String path) {
        try {
            final File file = new File(path);
            return file.exists();
        } catch (final Exception ignore) {
        }
        return false;
    }

    /**
     * Check provider existence
     *
     * @param context   context
     * @param authority authority string
     * @return true if provider presents
     */
    public static boolean hasProvider(final Context context, final String authority) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            final ProviderInfo info = packageManager.resolveContentProvider(authority, 0);
            if (info != null) {
                return true;
            }
        } catch (final Exception ignore) {
        }
        return false;
    }

    /**
     * Request package signatures.
     *
     * @param context     context
     * @param packageName package name
     * @return array of signatures
     */
    private static Signature[] getSignatures(final Context context, final String packageName) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return packageInfo.signatures;
        } catch (final Exception ignore) {
            return null;
        }
    }

    /**
     * Request signatures.
     *
     * @param context     context
     * @param packageName package name
     * @return hash of first signature
     */
    public static String getSignatureHash(final Context context, final String packageName) {
        final Signature[] signatures = getSignatures(context, packageName);
        if ((signatures != null) && (signatures.length > 0)) {
            return signatureDigest(signatures[0]);
        }
        return null;
    }

    /**
     * Decode string
     *
     * @param chars string payload
     * @param key   key
     * @return decoded
     */
    private static String decodeString(char[] chars, String key) {
        int keyLen = key.length();
        for (int i = 0; i < chars.length; i++) {
            char charAt = chars[i];
            if (charAt > 255) {
                chars[i] = ((char) ((charAt ^ (255 & key.charAt(i % keyLen))) & 65535));
            } else {
                int f = ((charAt << 7) | (charAt >> 1)) & 255;
                f = (f + i) & 255;
                f = (f ^ i) & 255;
                f = (f + 160) & 255;
                f = (((f << 7) & 255) ^ ((f >> 1) & 255)) & 255;
                f = (f - 96) & 255;
                f = ((f << 5) & 255 | (f >> 3) & 255) & 255;
                f = (f ^ key.charAt(i % keyLen)) & 255;
                chars[i] = (char) f;
            }
        }
        return new String(chars);
    }
}
