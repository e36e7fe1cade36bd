package com.quadania.mobileappsdk.datasdk.internal;

import java.util.Map;

/**
 * The game's configuration as the base SDK holds it (IZTLibBase.getUserInfo), reached by
 * reflection so that the data SDK also runs without the base SDK.
 */
public class GADCPreferences {

    /** The value under key as text, or null when the base SDK or the key is absent. */
    public static String getUserInfo(String key) {
        try {
            Object info = ReflectUtils.reflect("com.quadania.mobileappsdk.common.IZTLibBase").method("getUserInfo").get();
            if (info instanceof Map) {
                Object value = ((Map<?, ?>) info).get(key);
                return value == null ? null : value.toString();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
