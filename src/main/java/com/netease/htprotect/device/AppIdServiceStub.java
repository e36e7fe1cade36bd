/*
 * Wraps a raw binder for the per-app id service as a typed client. The anonymous implementation
 * keeps the binder, returns it from asBinder, and turns getIdForPackage into transaction 1 through
 * BinderCall, sending the package name as the only string argument and reading a string back.
 */
package com.netease.htprotect.device;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Client of the per-app id service that GlobalSettingsIdReader binds: the id for a package (call 1). */
interface AppIdServiceStub extends IInterface {
    String getIdForPackage(String packageName) throws RemoteException;

    final class Proxy {
        static AppIdServiceStub asInterface(final IBinder binder) {
            return new AppIdServiceStub() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }

                @Override
                public String getIdForPackage(String packageName) throws RemoteException {
                    return BinderCall.readString(binder, AppIdServiceStub.class, 1, packageName);
                }
            };
        }
    }
}
