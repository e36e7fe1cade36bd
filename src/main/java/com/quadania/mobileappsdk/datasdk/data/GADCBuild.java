/*
 * Fills the inherited dataMap with build and device properties: model, android_id, Build
 * constants, supported ABIs, root, debuggable and emulator flags, SDK level and the WebView user
 * agent. b_model is refreshed on every call. Everything else is collected once, with the presence
 * of android_id as the marker. The user agent is stored in the gadc_build_prefs SharedPreferences,
 * guarded by two flags, and is also handed to ZTDeviceInfo.
 */
package com.quadania.mobileappsdk.datasdk.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;

import com.quadania.mobileappsdk.common.ZTDeviceInfo;
import com.quadania.mobileappsdk.datasdk.internal.GADCHashMap;
import com.quadania.mobileappsdk.datasdk.internal.GADCPreferences;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;

public class GADCBuild extends GADCIData {


    public GADCBuild(Context context) {
        super(context);
    }

    @Override
    public GADCHashMap build() {
        try {
            // Runs before the cache check, so a missing or empty b_model is filled again on every
            // call.
            if(!dataMap.containsKey("b_model") || TextUtils.isEmpty(dataMap.get("b_model").toString())){
                dataMap.put("b_model",Build.MODEL);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // android_id is put even when it is an empty string, so this marker is set after the first
        // full build.
        if (dataMap.containsKey("android_id")) {
            return dataMap;
        }
        dataMap.put("android_id", getAndroidId());
        dataMap.put("b_board", Build.BOARD);
        dataMap.put("os", 2);
        dataMap.put("b_brand", Build.BRAND);
        dataMap.put("b_abi", Build.CPU_ABI);
        dataMap.put("b_abi2", Build.CPU_ABI2);
        StringBuilder builder = new StringBuilder();
        String[] supported_abis = Build.SUPPORTED_ABIS;
        for (String supported_abi : supported_abis) {
            builder.append(supported_abi);
            builder.append(",");
        }
        // Drops the trailing comma, so ["arm64-v8a","armeabi-v7a"] becomes
        // "arm64-v8a,armeabi-v7a". This needs SUPPORTED_ABIS to hold at least one entry.
        dataMap.put("b_sup_abis", builder.toString().substring(0, builder.toString().length() - 1));
        dataMap.put("b_device", Build.DEVICE);
        dataMap.put("b_display", Build.DISPLAY);
        dataMap.put("b_fingering", Build.FINGERPRINT);
        dataMap.put("b_host", Build.HOST);
        dataMap.put("is_root", GADCRootUtil.isDeviceRooted() ? 1 : 0);
        dataMap.put("b_id", Build.ID);
        dataMap.put("b_manu", Build.MANUFACTURER);
        dataMap.put("b_product", Build.PRODUCT);
        dataMap.put("b_radio", Build.getRadioVersion());
        String is_gplay = GADCPreferences.getUserInfo("config.gadc.is_gplay");
        // When the user info value config.gadc.is_gplay is "1", b_serial is left out.
        if (!TextUtils.isEmpty(is_gplay) && "1".equals(is_gplay)) {
        } else {
            dataMap.put("b_serial", Build.SERIAL);
        }
        dataMap.put("b_tags", Build.TAGS);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        dataMap.put("b_time", sdf.format(Build.TIME));
        try {
            if (context.getApplicationInfo() != null) {
                // FLAG_DEBUGGABLE is a bit in flags; any nonzero result of the mask reports 1.
                dataMap.put("b_isdebug", (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? 1 : 0);
            }
        } catch (Throwable e) {
        }
        try {
            // Where Build has no public IS_EMULATOR field, getField throws and the heuristic
            // isEmultor decides instead. If that also throws, b_isemulator is left unset.
            Field isEmulator = Build.class.getField("IS_EMULATOR"); // 反射出emulator字段
            isEmulator.setAccessible(true);
            boolean isEmu = isEmulator.getBoolean(Build.class);
            dataMap.put("b_isemulator", isEmu ? 1 : 0);
        } catch (Throwable e) {
            try {
                dataMap.put("b_isemulator", isEmultor() ? 1 : 0);
            } catch (Throwable e2) {
            }
        }
        dataMap.put("b_version_os", Build.VERSION.SDK_INT + "");
        dataMap.put("b_type", Build.TYPE);
        try {
            Log.i("GADCBuild","getua:-start");
            // The cached user agent is fetched only when none is stored and either
            // webview_ua_crash_flag is true or webview_ua_first_flag is false.
            boolean hasWebViewCrashed = context.getSharedPreferences("gadc_build_prefs", Context.MODE_PRIVATE).getBoolean("webview_ua_crash_flag", false);
            boolean isFirstHasUa = context.getSharedPreferences("gadc_build_prefs", Context.MODE_PRIVATE).getBoolean("webview_ua_first_flag", false);
            String ua = context.getSharedPreferences("gadc_build_prefs", Context.MODE_PRIVATE).getString("webview_ua_value", "");
            Log.i("GADCBuild","getua:-hasWebViewCrashed-->"+hasWebViewCrashed+"<--isFirstHasUa-->"+isFirstHasUa);
            if(TextUtils.isEmpty(ua)){
                if (hasWebViewCrashed || !isFirstHasUa) {
                    try {
                        // webview_ua_first_flag is written before the WebView call and
                        // webview_ua_crash_flag after it. If the process dies inside
                        // getDefaultUserAgent, later runs see first=true and crash=false and skip
                        // the call.
                        context.getSharedPreferences("gadc_build_prefs", Context.MODE_PRIVATE).edit().putBoolean("webview_ua_first_flag", true).apply();
                        ua = WebSettings.getDefaultUserAgent(context);
                        context.getSharedPreferences("gadc_build_prefs", Context.MODE_PRIVATE).edit().putString("webview_ua_value", ua).apply();
                        Log.i("GADCBuild","getua:-"+ua);
                    } catch (Throwable e) {
                        Log.i("GADCBuild","getua:-crash");
                        e.printStackTrace();
                    }
                    // This flag is set after any attempt that returns, so an empty result is
                    // retried on later builds.
                    context.getSharedPreferences("gadc_build_prefs", Context.MODE_PRIVATE).edit().putBoolean("webview_ua_crash_flag", true).apply();
                }
            }
            // The user agent, possibly empty, goes both to the shared ZTDeviceInfo singleton and
            // to the map.
            ZTDeviceInfo.getInstance().setUa(ua);
            dataMap.put("ua", ua);
            Log.i("GADCBuild","getua:-end");
        } catch (Throwable e) {
        }

        return dataMap;
    }

    /**
     * 获取android_id，出错时返回空字符串
     */
    public String getAndroidId() {
        String androidId = "";
        try {
            // Any exception from GADCAppUnid yields the empty string.
            androidId = GADCAppUnid.getAndroidID(context);
        } catch (Exception e) {

        }
        return androidId;
    }

    private boolean isEmultor() {
        String FINGERPRINT = Build.FINGERPRINT;
        // Any single fingerprint, model, serial, manufacturer, brand/device or product match
        // classifies the device as an emulator.
        if (FINGERPRINT.startsWith("generic")
                || FINGERPRINT.toLowerCase().contains("vbox")
                || FINGERPRINT.toLowerCase().contains("test-keys")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.equalsIgnoreCase("unknown")
                || Build.SERIAL.equalsIgnoreCase("unknown")
                || Build.SERIAL.equalsIgnoreCase("android")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.equalsIgnoreCase("google_sdk")
        ) {
            return true;
        }
        // Falls back to the network operator name: exactly "android" in any case counts as an
        // emulator.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operatorName = telephonyManager.getNetworkOperatorName();
        String android = "android";
        if (operatorName.toLowerCase().equals(android)) {
            return true;
        }
        return false;
    }

}
