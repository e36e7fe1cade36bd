/*
 * Wraps the id service's binder as a typed client: getId is transaction 1 with no arguments, the
 * token is this interface's own class name, and BinderCall reads the reply back as a string.
 */
package com.netease.htprotect.device;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Client of the id service that ServiceIdReader binds: the id (call 1). */
interface RemoteIdService extends IInterface {
    String getId() throws RemoteException;

    final class Stub {
        static RemoteIdService asInterface(final IBinder binder) {
            return new RemoteIdService() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }

                @Override
                public String getId() throws RemoteException {
                    return BinderCall.readString(binder, RemoteIdService.class, 1);
                }
            };
        }
    }
}
