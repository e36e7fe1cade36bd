package com.netease.htprotect.attest.detector;

import android.os.IBinder;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Reflective access to the platform's keystore2 service, which the SDK does not expose. */
final class ReflectUtil {

    private ReflectUtil() {
    }

    /** The entries of an array or collection result, as a list. */
    static List<Object> getEntries(Object entries) {
        List<Object> out = new ArrayList<>();
        if (entries instanceof Collection) {
            out.addAll((Collection<?>) entries);
        } else if (entries != null && entries.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(entries); i++) {
                out.add(Array.get(entries, i));
            }
        }
        return out;
    }

    /** A field of the object as text, or null when it has none. */
    static String readField(Object object, String name) throws Exception {
        Field field = object.getClass().getField(name);
        Object value = field.get(object);
        return value == null ? null : value.toString();
    }

    /** The keystore2 service interface, from the service manager. */
    static Object getKeyStoreService() throws Exception {
        Object binder = Class.forName("android.os.ServiceManager").getMethod("getService", String.class)
                .invoke(null, "android.system.keystore2.IKeystoreService/default");
        if (binder == null) {
            throw new IllegalStateException("no keystore2 service");
        }
        return Class.forName("android.system.keystore2.IKeystoreService$Stub").getMethod("asInterface", IBinder.class)
                .invoke(null, binder);
    }

    /**
     * The first argument of listEntriesBatched: the key domain that holds this app's own keys
     * (keystore2's Domain.APP), read from the platform.
     */
    static int getBatchSize() throws Exception {
        return Class.forName("android.system.keystore2.Domain").getField("APP").getInt(null);
    }
}
