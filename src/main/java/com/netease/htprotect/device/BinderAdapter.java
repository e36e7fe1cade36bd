/*
 * Gives a raw binder a typed face: asBinder returns the wrapped binder, and getIdentifier sends
 * transaction 1 with no arguments beyond the interface token, which is this interface's fully
 * qualified class name, and reads the reply as a string.
 */
package com.netease.htprotect.device;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Client of the identifier service that IdentifierFetcher binds: the identifier (call 1). */
interface BinderAdapter extends IInterface {
    String getIdentifier() throws RemoteException;

    final class Proxy {
        static BinderAdapter asInterface(final IBinder binder) {
            return new BinderAdapter() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }

                @Override
                public String getIdentifier() throws RemoteException {
                    return BinderCall.readString(binder, BinderAdapter.class, 1);
                }
            };
        }
    }
}
