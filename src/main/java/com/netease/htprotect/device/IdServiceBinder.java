/*
 * Wraps the id service's binder as a typed client: getId is transaction 1 with no arguments, sent
 * under this interface's fully qualified class name as the token, and its reply is read as a
 * string through BinderCall.
 */
package com.netease.htprotect.device;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Client of the id service that ServiceClassIdReader binds: the id (call 1). */
interface IdServiceBinder extends IInterface {
    String getId() throws RemoteException;

    final class Proxy {
        static IdServiceBinder asInterface(final IBinder binder) {
            return new IdServiceBinder() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }

                @Override
                public String getId() throws RemoteException {
                    return BinderCall.readString(binder, IdServiceBinder.class, 1);
                }
            };
        }
    }
}
