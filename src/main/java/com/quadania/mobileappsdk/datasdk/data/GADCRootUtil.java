package com.quadania.mobileappsdk.datasdk.data;

import android.os.Build;

import java.io.File;

/** Root check: a build signed with test keys, or an su binary in one of the usual places. */
public class GADCRootUtil {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"};

    public static boolean isDeviceRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
