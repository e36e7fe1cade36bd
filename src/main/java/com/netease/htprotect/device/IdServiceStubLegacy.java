/*
 * Wraps the legacy id service's binder as a typed client: getLegacyId sends transaction 1 with no
 * arguments beyond the token, which is this interface's fully qualified class name, and reads a
 * string reply through BinderCall.
 */
package com.netease.htprotect.device;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Client of the legacy id service that DeviceIdServiceClient binds: the id (call 1). */
interface IdServiceStubLegacy extends IInterface {
    String getLegacyId() throws RemoteException;

    final class Proxy {
        static IdServiceStubLegacy asInterface(final IBinder binder) {
            return new IdServiceStubLegacy() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }

                @Override
                public String getLegacyId() throws RemoteException {
                    return BinderCall.readString(binder, IdServiceStubLegacy.class, 1);
                }
            };
        }
    }
}
