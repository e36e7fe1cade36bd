package com.netease.htprotect.device;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Client of the id service that ServiceIdReader3 binds: the id for a package, its signature hash and a scope (call 1). */
interface RemoteIdService2 extends IInterface {
    String queryId(String packageName, String signatureHash, String scope) throws RemoteException;

    final class Proxy {
        static RemoteIdService2 asInterface(final IBinder binder) {
            return new RemoteIdService2() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }

                @Override
                public String queryId(String packageName, String signatureHash, String scope) throws RemoteException {
                    return BinderCall.readString(binder, RemoteIdService2.class, 1, packageName, signatureHash, scope);
                }
            };
        }
    }
}
