package com.netease.htprotect.device;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Client of the id service that ServiceIdReaderV2 binds: the id for a package, its signature hash and a scope (call 1). */
interface SecondaryIdService extends IInterface {
    String queryId(String packageName, String signatureHash, String scope) throws RemoteException;

    final class Proxy {
        static SecondaryIdService asInterface(final IBinder binder) {
            return new SecondaryIdService() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }

                @Override
                public String queryId(String packageName, String signatureHash, String scope) throws RemoteException {
                    return BinderCall.readString(binder, SecondaryIdService.class, 1, packageName, signatureHash, scope);
                }
            };
        }
    }
}
