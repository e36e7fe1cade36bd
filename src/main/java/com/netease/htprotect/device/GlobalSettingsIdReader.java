/*
 * Returns an identifier stored under a global settings key when that value is non-empty. Otherwise
 * it binds to a service component in another package and asks for an identifier tied to this app's
 * package name. The getPackageInfo call acts as a presence check: a missing package throws into
 * the outer catch and skips binding. Errors are swallowed, and the settings lookup's result, null
 * or empty, is returned when the service path yields nothing.
 */
package com.netease.htprotect.device;

import com.netease.htprotect.device.RemoteTokenProvider.BinderWaiter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Global settings based identifier reader
 */
public final class GlobalSettingsIdReader {

    /**
     * Fetch identifier from global settings or a bound service
     *
     * @param context current context
     * @return obtained string, i.e. identifier
     */
    public static String getGlobalSettingId(final Context context) {
        final String key = decodeString(new char[]{}, "");
        // Null and an empty string are both treated as absent by the check below.
        String value = Settings.Global.getString(context.getContentResolver(), key);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        try {
            final PackageManager pm = context.getPackageManager();
            final String name = decodeString(new char[]{}, "");
            // The returned info is unused; only the exception thrown for a missing package matters
            // here.
            pm.getPackageInfo(name, 0);

            final Intent intent = new Intent();
            final String packageName = decodeString(new char[]{}, "");
            final String serviceClass = decodeString(new char[]{}, "");
            intent.setComponent(new ComponentName(packageName, serviceClass));
            final BinderWaiter connection = new BinderWaiter();
            // A false result means no connection, so nothing is unbound and value keeps the
            // settings result.
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    // The bound flag is set before waiting, so reusing the waiter would throw into
                    // the catch below.
                    if (connection.bound) {
                        throw new IllegalStateException();
                    }
                    connection.bound = true;
                    IBinder binder = connection.awaitBinder();
                    // Passes this app's own package name, so the service answers for the caller
                    // specifically.
                    value = AppIdServiceStub.Proxy.asInterface(binder).getIdForPackage(context.getPackageName());
                } catch (final Exception ignore) {
                } finally {
                    try {
                        // Runs after every successful bind, even if the query failed.
                        context.unbindService(connection);
                    } catch (final Exception ignore) {
                    }
                }
            }
        } catch (final Exception ignore) {
        }
        // On failure this may be the empty string from settings rather than null.
        return value;
    }

    /**
     * Decodes an obfuscated string literal.
     */
    private static String decodeString(char[] chars, String key) {
        // Same mixing scheme as the other readers; only the constants added and subtracted differ
        // in each class.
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
            f = (f + 36) & 0xff;
            f = (((f << 7) & 0xff) ^ ((f >> 1) & 0xff)) & 0xff;
            f = (f - 220) & 0xff;
            f = ((f << 5) & 0xff | (f >> 3) & 0xff) & 0xff;
            f = (f ^ key.charAt(i % keyLen)) & 0xff;
            chars[i] = (char) f;
        }
        return new String(chars);
    }
}
