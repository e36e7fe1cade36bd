/*
 * Fetches a string token from a service in another package, but only after checking that the
 * package is a system app. The caller's thread binds with BIND_AUTO_CREATE and waits up to
 * timeoutMillis for the binder that BinderWaiter queues from onServiceConnected. It then makes two
 * raw binder transactions through ServiceProxy, code 1 for the token and code 2 for a flag, and
 * always unbinds. fetchIdentifier exposes only the token and maps every failure to null.
 */
package com.netease.htprotect.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 远程探针 token 获取器。
 */
public final class RemoteTokenProvider {
    /** 远程探针 ServiceConnection。 */
    static final class BinderWaiter implements ServiceConnection {

        /** 远程 token 服务绑定结果队列。 */
        final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);

        /** 远程 token 服务绑定等待时间。 */
        long timeoutMillis = 2000;
        /**
         * Set by bindRemote just before it starts waiting on this connection object.
         */
        boolean bound = false;

        /**
         * 远程探针 ServiceConnection 构造器。
         */
        public BinderWaiter() {

        }

        /** The bound service's binder, or null when it has not connected within the wait. */
        IBinder awaitBinder() throws InterruptedException {
            // Returns null once the wait expires without a connection. ServiceProxy is then built
            // on a null binder, the first transact fails, and fetchIdentifier returns null.
            return binderQueue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                // Hands the binder to the thread blocked in awaitBinder. The queue holds at most
                // one binder, and an interrupt here drops the binder.
                binderQueue.put(binder);
            } catch (InterruptedException ignored) {
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        }
    }

    /** 远程探针结果。 */
    public static final class TokenResult {

        /** 远程探针返回的设备 token。 */
        final String token;

        /** 远程探针返回的开关状态。 */
        private final boolean enabled;

        /**
         * 设备 token 结果构造器。
         */
        TokenResult(String token, boolean enabled) {
            // Only token is read by fetchIdentifier, so the flag from isEnabled is fetched but not
            // returned to callers.
            this.token = token;
            this.enabled = enabled;
        }
    }

    /**
     * 同步绑定远程探针并返回设备 token。
     */
    public static String fetchIdentifier(Context context) {
        try {
            // Exceptions from the main-thread check, the package lookup, binding or either
            // transaction all become null here.
            return bindRemote(context).token;
        } catch (Exception ignored) {
            return null;
        }
    }

  /** 解密远程探针字符串。 */
  public static String decodeString(char[] trgChars, String key) {
    // Same in-place decoding scheme as the other loaders, with its own offsets. A non-empty array
    // needs a non-empty key.
    int keyLen = key.length();
    for (int i = 0; i < trgChars.length; i++) {
      char c = trgChars[i];
      if (c > 255) {
        c = (char) ((c ^ (key.charAt(i % keyLen) & 255)) & 65535);
        trgChars[i] = c;
      } else {
        int r1 = ((((c << 7) | (c >> 1)) & 255) + i) & 255;
        int r2 = (r1 ^ i) & 255;
        int r3 = (r2 + 166) & 255;
        int r4 = (r3 >> 1) & 255;
        int r5 = (r3 << 7) & 255;
        int r6 = r4 ^ r5;
        int r7 = (r6 - 90) & 255;
        int r8 = (r7 >> 3) & 255;
        int r9 = (r7 << 5) & 255;
        int r10 = r8 | r9;
        char result = (char) ((r10 ^ (key.charAt(i % keyLen) & 255)) & 255);
        trgChars[i] = (char) (result & 65535);
      }
    }
    return new String(trgChars);
  }



    /**
     * 以远程探针服务形态绑定并读取 token。
     */
    private static TokenResult bindRemote(Context context) throws Exception {
        // awaitBinder blocks, and onServiceConnected is delivered on the main thread. Waiting on
        // the main thread would therefore never receive the binder before the timeout, so such
        // calls are rejected.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(decodeString(new char[] {}, ""));
        }

        PackageManager packageManager = context.getPackageManager();
        // getPackageInfo throws NameNotFoundException when the package is absent, which makes
        // fetchIdentifier return null.
        PackageInfo packageInfo = packageManager.getPackageInfo(decodeString(new char[] {}, ""), 0);
        int flags = packageInfo.applicationInfo.flags;
        // Binding continues only if FLAG_SYSTEM is set on the target application.
        if ((ApplicationInfo.FLAG_SYSTEM & flags) == 0) {
            throw new IllegalStateException(decodeString(new char[] {}, ""));
        }

        BinderWaiter binderWaiter = new BinderWaiter();

        Intent intent = new Intent(decodeString(new char[] {}, ""));
        intent.setPackage(decodeString(new char[] {}, ""));
        // When bindService returns false the method throws before the try block, so unbindService
        // runs only after binding has started.
        if (!context.bindService(intent, binderWaiter, Context.BIND_AUTO_CREATE)) {
            throw new IOException(decodeString(new char[] {}, ""));
        }

        try {
            if (binderWaiter.bound) {
                throw new IllegalStateException();
            }

            binderWaiter.bound = true;
            // Blocks this thread for at most 2000 ms, the default timeoutMillis.
            IBinder service = binderWaiter.awaitBinder();
            ServiceProxy serviceProxy = new ServiceProxy(service);
            // Both transactions use the same binder before the finally block unbinds. The token is
            // read first, so a failing isEnabled still discards the token.
            String token = serviceProxy.getToken();
            boolean enabled = serviceProxy.isEnabled();
            return new TokenResult(token, enabled);
        } finally {
            // Unbinding in finally releases the connection after a timeout, a RemoteException or a
            // normal return.
            context.unbindService(binderWaiter);
        }
    }

    /** 远程探针 token 服务接口代理。 */
    static final class ServiceProxy implements IInterface {
        private final IBinder binder;

        /**
         * 远程探针服务代理构造器。
         */
        public ServiceProxy(IBinder binder) {
            this.binder = binder;
        }

        /**
         * 返回远程服务的 Binder。
         */
        @Override
        public final IBinder asBinder() {
            return binder;
        }

        /**
         * 调用远程探针 token 方法。
         */
        public final String getToken() throws RemoteException {
            // Both parcels come from the pool and are recycled in finally, even when transact or
            // readException throws.
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(decodeString(new char[] {}, ""));
                // Flags 0 make this a blocking call that waits for the reply. readException
                // rethrows any exception the service wrote before the string payload.
                binder.transact(1, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        /**
         * 调用远程探针开关检测方法。
         */
        public final boolean isEnabled() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(decodeString(new char[] {}, ""));
                // An int argument of 1 follows the interface token. A nonzero int in the reply is
                // read as true.
                data.writeInt(1);
                binder.transact(2, data, reply, 0);
                reply.readException();
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
