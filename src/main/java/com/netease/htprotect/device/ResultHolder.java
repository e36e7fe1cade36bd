package com.netease.htprotect.device;

import android.os.Binder;
import android.os.Parcel;

import java.util.concurrent.CountDownLatch;

/**
 * Collects what the callback service sends back: idCallback receives the id and flagCallback the
 * trusted flag, each in call 1 under its own class name; each counts the latch down once.
 */
final class ResultHolder {
    volatile SettingsIdReader.SettingsIdInfo result;
    final CountDownLatch latch = new CountDownLatch(2);

    final Binder idCallback = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code != 1) {
                return false;
            }
            data.enforceInterface(ResultHolder.class.getName() + ".id");
            result.id = data.readString();
            latch.countDown();
            return true;
        }
    };

    final Binder flagCallback = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code != 1) {
                return false;
            }
            data.enforceInterface(ResultHolder.class.getName() + ".flag");
            result.trusted = data.readInt() != 0;
            latch.countDown();
            return true;
        }
    };
}
