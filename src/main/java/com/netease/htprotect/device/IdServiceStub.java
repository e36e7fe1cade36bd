/*
 * Wraps the id service's binder as a typed client: asBinder returns the same binder, and getId
 * sends transaction 1 with only the interface token, this interface's class name, and reads a
 * string reply.
 */
package com.netease.htprotect.device;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Client of the id service that ServiceIdReader2 binds: the id (call 1). */
interface IdServiceStub extends IInterface {
    String getId() throws RemoteException;

    final class Proxy {
        static IdServiceStub asInterface(final IBinder binder) {
            return new IdServiceStub() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }

                @Override
                public String getId() throws RemoteException {
                    return BinderCall.readString(binder, IdServiceStub.class, 1);
                }
            };
        }
    }
}
