/*
 * Binds to a fixed component and action, then asks a RemoteIdService2 proxy for an id. The call
 * passes the caller's package name, that package's signature hash and a fixed third argument.
 * getServiceId is synchronized, so only one bind runs at a time, and it returns null when called
 * on the main looper thread. readIdFromBinder turns a null interface, a thrown exception or an
 * empty reply into null.
 */
package com.netease.htprotect.device;

import com.netease.htprotect.device.RemoteTokenProvider.BinderWaiter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

public final class ServiceIdReader3 {

    public static synchronized String getServiceId(Context context) {
        String idFromBinder;
        // A call from the main thread returns null immediately instead of binding.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return null;
        }
        String id = null;
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(decodeString(new char[]{}, ""), decodeString(new char[]{}, "")));
            intent.setAction(decodeString(new char[]{}, ""));
            BinderWaiter binderWaiter = new BinderWaiter();
            if (!context.bindService(intent, binderWaiter, Context.BIND_AUTO_CREATE)) {
                return null;
            }
            try {
                if (binderWaiter.bound) {
                    throw new IllegalStateException();
                }
                binderWaiter.bound = true;
                // readIdFromBinder catches its own exceptions, so this handler mainly covers
                // failures from awaitBinder or asInterface.
                idFromBinder = readIdFromBinder(RemoteIdService2.Proxy.asInterface(binderWaiter.awaitBinder()), context);
            } catch (Exception ignored) {
                idFromBinder = null;
            } catch (Throwable th) {
                // An unbind failure here is swallowed so the original throwable is the one
                // rethrown.
                try {
                    context.unbindService(binderWaiter);
                } catch (Exception ignored) {
                }
                throw th;
            }
            id = idFromBinder;
            // id is assigned before unbinding. If unbindService throws, the outer catch discards
            // that error and the id already read is still returned.
            context.unbindService(binderWaiter);
        } catch (Exception ignored) {
        }
        return id;
    }

    private static String readIdFromBinder(RemoteIdService2 remoteIdService2, Context context) {
        if (remoteIdService2 == null) {
            return null;
        }
        String id = null;
        try {
            String packageName = context.getPackageName();
            // The calling app is identified by its package name plus SystemUtils.getSignatureHash
            // for that same package.
            id = remoteIdService2.queryId(packageName, SystemUtils.getSignatureHash(context, packageName), decodeString(new char[]{}, ""));
        } catch (Exception ignored) {
        }
        // An empty reply is normalized to null, so callers test only for null.
        return TextUtils.isEmpty(id) ? null : id;
    }

    // Decodes an embedded obfuscated string in place using the given key.
    public static String decodeString(char[] cArr, String str) {
        // This transform uses its own add and subtract constants, and the key must be non-empty
        // whenever the array is non-empty.
        int length = str.length();
        for (int i = 0; i < cArr.length; i++) {
            char c = cArr[i];
            if (c > '\u00ff') {
                cArr[i] = (char) ((c ^ 0xff & str.charAt(i % length)) & 0xffff);
            } else {
                int stage1 = ((((c << 7 | c >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 233 & 0xff;
                int stage2 = ((stage1 << 7 & 0xff ^ stage1 >> 1 & 0xff) & 0xff) - 23 & 0xff;
                cArr[i] = (char) (((stage2 << 5 & 0xff | stage2 >> 3 & 0xff) & 0xff ^ str.charAt(i % length)) & 0xff & 0xff);
            }
        }
        return new String(cArr);
    }
}
