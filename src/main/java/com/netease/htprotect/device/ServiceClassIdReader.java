/*
 * Binds to a service named by explicit package and class name, but only if that package is
 * installed. It then reads an id through an IdServiceBinder proxy. The BinderWaiter acts as the
 * connection and supplies the binder via awaitBinder, and the service is unbound once the read
 * finishes. Any Exception at any stage becomes a null result.
 */
package com.netease.htprotect.device;

import com.netease.htprotect.device.RemoteTokenProvider.BinderWaiter;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public final class ServiceClassIdReader {

    public static String getServiceIdByClassName(Context context) {
        String serviceId;
        try {
            // Checking for the package first avoids calling bindService at all when the package is
            // absent.
            if (!SystemUtils.hasPackage(context, decodeString(new char[]{}, ""))) {
                return null;
            }
            Intent intent = new Intent();
            intent.setClassName(decodeString(new char[]{}, ""), decodeString(new char[]{}, ""));
            BinderWaiter binderWaiter = new BinderWaiter();
            // When bindService returns false nothing is bound, so the method returns without
            // unbinding.
            if (!context.bindService(intent, binderWaiter, Context.BIND_AUTO_CREATE)) {
                return null;
            }
            try {
                // If the waiter already reports bound, the IllegalStateException is caught by the
                // Exception handler below and yields null.
                if (binderWaiter.bound) {
                    throw new IllegalStateException();
                }
                binderWaiter.bound = true;
                serviceId = IdServiceBinder.Proxy.asInterface(binderWaiter.awaitBinder()).getId();
            } catch (Exception ignored) {
                serviceId = null;
            } catch (Throwable th) {
                try {
                    context.unbindService(binderWaiter);
                } catch (Exception ignored) {
                }
                throw th;
            }
            // This is reached after the Exception path too, so a failed read still unbinds, with
            // serviceId left null.
            context.unbindService(binderWaiter);
            return serviceId;
        } catch (Exception ignored) {
            return null;
        }
    }

    // Decodes an embedded obfuscated string in place using the given key.
    private static String decodeString(char[] cArr, String str) {
        int length = str.length();
        for (int i = 0; i < cArr.length; i++) {
            char c = cArr[i];
            if (c > '\u00ff') {
                cArr[i] = (char) ((c ^ 0xff & str.charAt(i % length)) & 0xffff);
            } else {
                int stage1 = ((((c << 7 | c >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 44 & 0xff;
                int stage2 = ((stage1 << 7 & 0xff ^ stage1 >> 1 & 0xff) & 0xff) - 212 & 0xff;
                cArr[i] = (char) (((stage2 << 5 & 0xff | stage2 >> 3 & 0xff) & 0xff ^ str.charAt(i % length)) & 0xff & 0xff);
            }
        }
        return new String(cArr);
    }
}
