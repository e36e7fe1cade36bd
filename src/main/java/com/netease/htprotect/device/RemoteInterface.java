/*
 * Wraps the id service's binder as a typed client. getId is transaction 1 and is read as a string;
 * isTrusted is transaction 2, whose reply int becomes true when it is non-zero. Neither call sends
 * arguments, only the interface token, which is this interface's fully qualified class name.
 */
package com.netease.htprotect.device;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Client of the id service that DeviceIdentity binds: the id (call 1) and whether it is trusted (call 2). */
interface RemoteInterface extends IInterface {
    String getId() throws RemoteException;

    boolean isTrusted() throws RemoteException;

    final class Stub {
        static RemoteInterface asInterface(final IBinder binder) {
            return new RemoteInterface() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }

                @Override
                public String getId() throws RemoteException {
                    return BinderCall.readString(binder, RemoteInterface.class, 1);
                }

                @Override
                public boolean isTrusted() throws RemoteException {
                    return BinderCall.readBoolean(binder, RemoteInterface.class, 2);
                }
            };
        }
    }
}
