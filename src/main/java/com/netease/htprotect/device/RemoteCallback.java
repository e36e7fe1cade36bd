package com.netease.htprotect.device;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Client of the callback id service that SettingsIdReader binds: it takes the callbacks that receive the id (call 1) and the trusted flag (call 2). */
interface RemoteCallback extends IInterface {
    void setIdCallback(IBinder callback) throws RemoteException;

    void setFlagCallback(IBinder callback) throws RemoteException;

    final class Stub {
        static RemoteCallback asInterface(final IBinder binder) {
            return new RemoteCallback() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }

                @Override
                public void setIdCallback(IBinder callback) throws RemoteException {
                    BinderCall.send(binder, RemoteCallback.class, 1, callback);
                }

                @Override
                public void setFlagCallback(IBinder callback) throws RemoteException {
                    BinderCall.send(binder, RemoteCallback.class, 2, callback);
                }
            };
        }
    }
}
