package com.netease.htprotect.device;

import com.netease.htprotect.device.RemoteTokenProvider.BinderWaiter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Obtains an identifier string from another app's service. It checks that the package is
 * installed, binds with an explicit action and component, blocks in BinderWaiter until the
 * connection delivers a binder, wraps that binder with BinderAdapter.Proxy and calls getIdentifier
 * once. The service is unbound in a finally block whether or not the call succeeds, and all
 * failures collapse into a null result.
 */
public final class IdentifierFetcher {

    public static String fetchIdentifier(Context ctx) {
        String result = null;
        try {
            if (!SystemUtils.hasPackage(ctx, decode(new char[]{}, ""))) return null;

            Intent intent = new Intent();
            intent.setAction(decode(new char[]{}, ""));
            intent.setComponent(new ComponentName(decode(new char[]{}, ""), decode(new char[]{}, "")));

            BinderWaiter waiter = new BinderWaiter();
            boolean bound = ctx.bindService(intent, waiter, Context.BIND_AUTO_CREATE);
            // When bindService returns false, no connection is delivered, so returning here avoids
            // waiting on a binder that will not arrive.
            if (!bound) return null;

            try {
                // The waiter was created just above, so its flag starts false; setting it before
                // awaitBinder marks this waiter as already waited on.
                if (waiter.bound) {
                    throw new IllegalStateException();
                }
                waiter.bound = true;
                IBinder binder = waiter.awaitBinder();
                BinderAdapter adapter = BinderAdapter.Proxy.asInterface(binder);
                result = adapter.getIdentifier();
            } catch (Exception ignored) {
            } finally {
                // Unbinding is wrapped on its own so a failure there cannot discard an identifier
                // that was already read.
                try {
                    ctx.unbindService(waiter);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    // 解码混淆字符串
    private static String decode(char[] chars, String key) {
        int keyLength = key.length();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c > '\u00ff') {
                chars[i] = (char) ((c ^ 0xff & key.charAt(i % keyLength)) & 0xffff);
            } else {
                int step1 = ((((c << 7 | c >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 246 & 0xff;
                int step2 = ((step1 << 7 & 0xff ^ step1 >> 1 & 0xff) & 0xff) - 10 & 0xff;
                chars[i] = (char) (((step2 << 5 & 0xff | step2 >> 3 & 0xff) & 0xff ^ key.charAt(i % keyLength)) & 0xff & 0xff);
            }
        }
        return new String(chars);
    }

}
