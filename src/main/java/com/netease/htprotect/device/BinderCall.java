/*
 * readString, readBoolean and send each obtain a reply parcel, run the shared call, read what they
 * need and then recycle the reply. call owns and recycles only the request parcel, so the reply it
 * returns stays readable until its caller recycles it.
 */
package com.netease.htprotect.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One call on a remote id service: the interface's name as its token, the string arguments in
 * order, then the reply after its exception header.
 */
final class BinderCall {

    private BinderCall() {
    }

    private static Parcel call(IBinder binder, Class<?> type, int code, Parcel reply, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(type.getName());
            for (Object arg : args) {
                // Binders are written as strong binders; every other argument is cast to String,
                // so a null argument goes out as a null string.
                if (arg instanceof IBinder) {
                    data.writeStrongBinder((IBinder) arg);
                } else {
                    data.writeString((String) arg);
                }
            }
            binder.transact(code, data, reply, 0);
            // If the remote side reported an exception in the reply header, it is thrown here, and
            // this has to happen before any result is read from the reply.
            reply.readException();
            return reply;
        } finally {
            data.recycle();
        }
    }

    static String readString(IBinder binder, Class<?> type, int code, Object... args) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            return call(binder, type, code, reply, args).readString();
        } finally {
            reply.recycle();
        }
    }

    static boolean readBoolean(IBinder binder, Class<?> type, int code, Object... args) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Any non-zero reply int counts as true, so 1 and 2 both read as true.
            return call(binder, type, code, reply, args).readInt() != 0;
        } finally {
            reply.recycle();
        }
    }

    static void send(IBinder binder, Class<?> type, int code, Object... args) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            call(binder, type, code, reply, args);
        } finally {
            reply.recycle();
        }
    }
}
