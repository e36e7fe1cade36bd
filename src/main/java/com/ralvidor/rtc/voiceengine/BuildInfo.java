package com.ralvidor.rtc.voiceengine;

import android.os.Build;

public class BuildInfo {
    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
