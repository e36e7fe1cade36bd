package com.quadania.mobileappsdk.common;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/** Device facts that the SDK sends with its requests. */
public class ZTDeviceUtil {

    /** Headers naming the device model, the Android version and the web user agent. */
    public static Map<String, String> requestHeader() {
        Map<String, String> header = new HashMap<>();
        header.put("model", Build.MODEL);
        header.put("os_version", Build.VERSION.RELEASE);
        header.put("ua", ZTDeviceInfo.getInstance().getUa());
        return header;
    }
}
