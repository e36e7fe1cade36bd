/*
 * Collects the host app's package metadata, SDK version strings and any HarmonyOS version into the
 * inherited dataMap. The map doubles as a cache: build fills it on the first call and returns it
 * unchanged once it holds any entry. HarmonyOS detection calls SystemVersion.getVersion
 * reflectively at most once per instance. getHarmonyVersion then reads a system property, falling
 * back to that version, and keeps the result in a field.
 */
package com.quadania.mobileappsdk.datasdk.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.quadania.mobileappsdk.datasdk.internal.GADCHashMap;
import com.quadania.mobileappsdk.datasdk.internal.GADCLog;
import com.quadania.mobileappsdk.datasdk.internal.ReflectUtils;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;

public class GADCApp extends GADCIData {

    public static final String SDK_VERSION_NAME = "3.2.3";

    private String mHarmonyOsVersion = null;
    private boolean isExecuted = false;
    private String mHarmonyPlatformVersion = null;

    public GADCApp(Context context) {
        super(context);
    }

    @Override
    public GADCHashMap build() {
        // sdk_version is always written below, so after the first build the map is never empty and
        // nothing is collected again.
        if (dataMap.size() > 0) {
            return dataMap;
        }
        // One try covers all package fields: if getPackageInfo throws, only app_name stays in the
        // map.
        try {
            dataMap.put("app_name", this.context.getPackageName());
            PackageInfo pInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            dataMap.put("app_ver_code", pInfo.versionCode+"");
            dataMap.put("app_ver_name", pInfo.versionName);
            dataMap.put("app_ver_update", this.formatDate(pInfo.lastUpdateTime));
            dataMap.put("app_ins_update", this.formatDate(pInfo.firstInstallTime));
            dataMap.put("app_ver_update_millis", this.formatDateSSS(pInfo.lastUpdateTime));
            dataMap.put("app_ins_update_millis", this.formatDateSSS(pInfo.firstInstallTime));
            dataMap.put("sys_b_time_millis", this.formatDateSSS(Build.TIME));
            // Boot time is wall-clock now minus time since boot. For example, now = 1,000,000 ms
            // and elapsedRealtime = 400,000 ms gives 600,000 ms.
            dataMap.put("sys_startup_millis", this.formatDateSSS(System.currentTimeMillis() - SystemClock.elapsedRealtime()));
        } catch (Throwable e) {
            GADCLog.e(e, "NameNotFoundException error");
        }
        dataMap.put("sdk_version", SDK_VERSION_NAME);

        try {
            // Calls the static getInstance, then getFrameworkVersion on its result. Any failure
            // along the chain, or a non-String result, leaves b_sdk_version absent.
            Object fwVersion = ReflectUtils.reflect("com.quadania.mobileappsdk.common.IZTLibBase").method("getInstance").method("getFrameworkVersion").get();
            if (fwVersion instanceof String) {
                dataMap.put("b_sdk_version", (String) fwVersion);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // A non-empty result means the HarmonyOS SystemVersion class was found and answered.
            String os = isHarmonyOs();
            if (!TextUtils.isEmpty(os)) {
                dataMap.put("b_harmonyos_version",getHarmonyVersion(mHarmonyOsVersion));
            }
        }catch (Throwable e){

        }
        return dataMap;
    }

    private String isHarmonyOs() {
        // isExecuted limits the reflective call to one attempt, even when it returned null or
        // empty.
        if (TextUtils.isEmpty(mHarmonyOsVersion) && !isExecuted) {
            mHarmonyOsVersion = CallMethod("getVersion");
            isExecuted = true;
        }
        return mHarmonyOsVersion;
    }

    private String CallMethod(String METHOD_NAME) {
        try {
            Class<?> cls = Class.forName("ohos.system.version.SystemVersion");
            Method method = cls.getMethod(METHOD_NAME, new Class[0]);
            method.setAccessible(true);
            // The method is static, so the receiver passed to invoke is ignored.
            return (String) method.invoke(cls, new Object[0]);
        } catch (Throwable th) {
        }
        return null;
    }

    private String getHarmonyVersion(String defaultVersion) {
        // Only a non-empty value sticks; if both the property and the default are empty, the
        // lookup runs again on the next call.
        if (TextUtils.isEmpty(mHarmonyPlatformVersion)) {
            mHarmonyPlatformVersion = getProp("hw_sc.build.platform.version", defaultVersion);
        }
        return mHarmonyPlatformVersion;
    }

    private String getProp(String name, String defaultValue) {
        String value = null;
        try {

            Class<?> spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getDeclaredMethod("get", String.class);
            // Calls the hidden SystemProperties.get(String) by reflection. An empty answer or any
            // exception yields defaultValue.
            value = (String) method.invoke(spClz, name);
            if (TextUtils.isEmpty(value)) {
                value = defaultValue;
            }

        } catch (Throwable e) {
            e.printStackTrace();
            value = defaultValue;
        }
        return value;
    }

    private String formatDate(long timestamp) {
        // Formats epoch milliseconds in the default time zone as a 14-digit string, for example
        // 20240102030405.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(timestamp);
    }

    private String formatDateSSS(long timestamp){
        // Same as formatDate with milliseconds appended, giving 17 digits.
        SimpleDateFormat rawSdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        return rawSdf.format(timestamp);
    }

    public static String getMetadata(Context context, String key) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                // If the key is absent, get returns null and the exception from toString is
                // caught, so the method returns null.
                return appInfo.metaData.get(key).toString();
            }
        } catch (Exception localException) {
        }
        return null;
    }
}
