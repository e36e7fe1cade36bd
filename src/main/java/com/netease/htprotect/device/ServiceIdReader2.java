/*
 * Binds to a named service class in a certain package, asks it for an identifier, then unbinds.
 * The hasPackage check comes first, so no bind is tried when the package is absent. Refused
 * binding, a failing call or any exception gives null.
 */
package com.netease.htprotect.device;

import com.netease.htprotect.device.RemoteTokenProvider.BinderWaiter;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service identifier reader variant
 */
public final class ServiceIdReader2 {

    /**
     * Fetch service-based identifier
     *
     * @param context current context
     * @return obtained string, i.e. identifier
     */
    public static String getServiceId(final Context context) {
        if (!SystemUtils.hasPackage(context, decodeString(new char[]{}, ""))) {
            return null;
        }
        String id = null;
        try {
            final Intent intent = new Intent();
            // Sets an explicit package and class pair, so only that one component can be bound.
            intent.setClassName(decodeString(new char[]{}, ""), decodeString(new char[]{}, ""));

            final BinderWaiter binderWaiter = new BinderWaiter();
            // A false result means no connection, so unbinding is skipped and null is returned.
            if (context.bindService(intent, binderWaiter, Context.BIND_AUTO_CREATE)) {
                try {
                    // The bound flag is set before waiting, so reusing this waiter would throw
                    // into the catch below.
                    if (binderWaiter.bound) {
                        throw new IllegalStateException();
                    }
                    binderWaiter.bound = true;
                    IBinder binder = binderWaiter.awaitBinder();
                    // Exceptions from waiting, from the proxy or from the remote getId call are
                    // swallowed, leaving id null.
                    id = IdServiceStub.Proxy.asInterface(binder).getId();
                } catch (final Exception ignore) {
                } finally {
                    try {
                        // Runs after every successful bind, whatever the outcome, so the
                        // connection is not left open; its own errors are ignored.
                        context.unbindService(binderWaiter);
                    } catch (final Exception ignore) {
                    }
                }
            }
        } catch (final Exception ignore) {
        }
        return id;
    }

    /**
     * Decodes an obfuscated string literal.
     */
    private static String decodeString(char[] chars, String key) {
        // Rewrites the array in place; the key must be non-empty whenever chars is non-empty,
        // because each index is taken modulo its length.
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
            // This constant and the one subtracted below are the only steps that differ from the
            // other readers' decoders.
            f = (f + 51) & 0xff;
            f = (((f << 7) & 0xff) ^ ((f >> 1) & 0xff)) & 0xff;
            f = (f - 205) & 0xff;
            f = ((f << 5) & 0xff | (f >> 3) & 0xff) & 0xff;
            f = (f ^ key.charAt(i % keyLen)) & 0xff;
            chars[i] = (char) f;
        }
        return new String(chars);
    }
}
