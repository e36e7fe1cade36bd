/*
 * Looks up a device identifier from three sources, tried in a fixed order by getDeviceId. A
 * non-empty system property wins. Otherwise, if a certain package is installed, the answer comes
 * from a service bound in that package. If the package is absent, a binder is fetched by
 * reflection from a static lookup method and queried with a raw transaction. Every string constant
 * passes through decodeString first, and failures on any path are swallowed and returned as null.
 */
package com.netease.htprotect.device;

import com.netease.htprotect.device.RemoteTokenProvider.BinderWaiter;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import java.lang.reflect.Method;
/**
 * Device identifier service client
 */
public final class DeviceIdServiceClient {

    /**
     * Transaction code of remote service
     */
    private static int transactCode = 0x4;

    /**
     * Returns service binder
     *
     * @return IBinder object
     */
    private static IBinder getServiceBinder() {
        // Resolves a class, then a static method taking one String, and invokes it with a null
        // receiver. A missing class or method, or a result that is not an IBinder, ends in the
        // catch and gives null.
        try {
            final Class<?> clazz = Class.forName(decodeString(new char[]{}, ""));
            final Method method = clazz.getDeclaredMethod(decodeString(new char[]{}, ""), String.class);
            return (IBinder) method.invoke(null, decodeString(new char[]{}, ""));
        } catch (final Exception ignore) {
            return null;
        }
    }

    /**
     * Read device identifier.
     *
     * @param context context related to application
     * @return obtained identifier or null string
     */
    public static String getDeviceId(final Context context) {
        // The default "" makes an unset property and a failed reflective lookup both fail the
        // isEmpty test, so both fall through to the next source.
        final String deviceId = SystemUtils.getSystemProperty(decodeString(new char[]{}, ""), "");
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        // When the package is present, the bound-service result is returned as it is, even null;
        // the raw-binder path is not tried as a fallback.
        if (SystemUtils.hasPackage(context, decodeString(new char[]{}, ""))) {
            return getIdFromService(context);
        }
        final IBinder serviceBinder = getServiceBinder();
        return serviceBinder == null ? null : readStringFromBinder(serviceBinder);
    }

    /**
     * Reads string from binder using transaction request
     *
     * @param binder IBinder object
     * @return result of service invocation
     */
    private static String readStringFromBinder(final IBinder binder) {
        String result = null;
        if (binder != null) {
            final Parcel request = Parcel.obtain();
            final Parcel answer = Parcel.obtain();
            try {
                // Flags 0 make this a two-way call that waits for the reply; nothing is written to
                // the request, so the remote side must accept an empty parcel.
                binder.transact(transactCode, request, answer, 0);
                result = answer.readString();
            } catch (final RemoteException ignore) {
            } finally {
                // Recycling in finally returns both parcels even when transact throws.
                request.recycle();
                answer.recycle();
            }
        }
        return result;
    }

    /**
     * Decodes an obfuscated string literal.
     */
    private static String decodeString(char[] chars, String key) {
        // Rewrites the caller's array in place; whenever chars is non-empty the key must be
        // non-empty, because each index is taken modulo its length.
        int keyLen = key.length();
        for (int i = 0; i < chars.length; i++) {
            char charAt = chars[i];
            // Characters above 0xff skip the byte steps and are only XORed with the low byte of
            // the matching key char.
            if (charAt > 0xff) {
                chars[i] = (char) ((charAt ^ (key.charAt(i % keyLen) & 0xFF)) & 0xFFFF);
                continue;
            }
            // Rotates the 8-bit value right by one bit.
            int f = ((charAt << 7) | (charAt >> 1)) & 0xff;
            f = (f + i) & 0xff;
            f = (f ^ i) & 0xff;
            f = (f + 124) & 0xff;
            // The two shifted parts share no bits, so this XOR acts as a second one-bit right
            // rotation.
            f = (((f << 7) & 0xff) ^ ((f >> 1) & 0xff)) & 0xff;
            f = (f - 132) & 0xff;
            // Rotates left by five within the byte before the key char is mixed in.
            f = ((f << 5) & 0xff | (f >> 3) & 0xff) & 0xff;
            f = (f ^ key.charAt(i % keyLen)) & 0xff;
            chars[i] = (char) f;
        }
        return new String(chars);
    }

    /**
     * Reads the identifier from a bound service
     *
     * @param context current context
     * @return obtained ID
     */
    private static String getIdFromService(final Context context) {
        BinderWaiter connection = null;
        String ret = null;
        try {
            final Intent intent = new Intent(decodeString(new char[]{}, ""));
            intent.setPackage(decodeString(new char[]{}, ""));
            connection = new BinderWaiter();
            // If bindService returns false, no connection exists, so unbinding is skipped and null
            // is returned.
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    // The bound flag is set before waiting, so a second use of the same waiter
                    // throws, and the catch below leaves ret null.
                    if (connection.bound) {
                        throw new IllegalStateException();
                    }
                    connection.bound = true;
                    IBinder binder = connection.awaitBinder();
                    // Any exception from waiting, from the proxy or from the remote call is
                    // swallowed, leaving ret null.
                    ret = IdServiceStubLegacy.Proxy.asInterface(binder).getLegacyId();
                } catch (final Exception e) {
                } finally {
                    // Unbinding runs after every successful bind, whatever the call's outcome, and
                    // its own failure is ignored so the result still returns.
                    try {
                        context.unbindService(connection);
                    } catch (final Exception e) {
                    }
                }
            }
        } catch (final Exception e) {

        }
        return ret;
    }

}
