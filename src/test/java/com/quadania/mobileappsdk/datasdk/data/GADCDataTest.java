/*
 * Builds the GADCApp, GADCBuild and GADCWifi maps against the Robolectric application and checks
 * the keys each one fills. Device values are first set by the test itself, in the secure
 * ANDROID_ID setting and the shadow WifiInfo, so the expected values are known.
 */
package com.quadania.mobileappsdk.datasdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.quadania.mobileappsdk.common.ZTDeviceInfo;
import com.quadania.mobileappsdk.datasdk.internal.GADCHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class GADCDataTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appMapHoldsThisPackageAndIsBuiltOnce() {
        GADCApp data = new GADCApp(app);
        GADCHashMap map = data.build();
        // The values come from the test application's package name, version code and version name.
        assertEquals("com.quadania.bob", map.get("app_name"));
        assertEquals("1975", map.get("app_ver_code"));
        assertEquals("19.7.5", map.get("app_ver_name"));
        assertEquals(GADCApp.SDK_VERSION_NAME, map.get("sdk_version"));
        // app_ver_update is only checked for length 14; a second build() must return the same map
        // object rather than build a new one.
        assertEquals(14, map.get("app_ver_update").toString().length());
        assertSame(map, data.build());
    }

    @Test
    public void buildMapHoldsTheBuildFieldsAndTheAndroidId() {
        // Writing ANDROID_ID first gives android_id a known value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        GADCHashMap map = new GADCBuild(app).build();
        assertEquals("a1b2c3", map.get("android_id"));
        assertEquals(Build.MODEL, map.get("b_model"));
        assertEquals(Build.BRAND, map.get("b_brand"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), map.get("b_version_os"));
        // os is expected as the integer 2, not a string.
        assertEquals(2, map.get("os"));
        assertEquals(ZTDeviceInfo.getInstance().getUa(), map.get("ua"));
    }

    @Test
    public void wifiMapHoldsTheConnectionState() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.7.21"));
        // The SSID is set with quotes, as Android reports it, and the map is expected to hold it
        // unquoted.
        shadowOf(info).setSSID("\"home\"");
        shadowOf(info).setBSSID("02:00:00:00:01:00");
        shadowOf(info).setLinkSpeed(72);
        GADCHashMap map = new GADCWifi(app).build();
        assertEquals("192.168.7.21", map.get("inner_ip"));
        assertEquals("home", map.get("ssid"));
        assertEquals("02:00:00:00:01:00", map.get("bssid"));
        // wifi_speed is the integer link speed; mac is only checked to be present.
        assertEquals(72, map.get("wifi_speed"));
        assertEquals(wifi.getWifiState(), map.get("wifi_status"));
        assertFalse(map.get("mac") == null);
    }
}
