/*
 * Reads two device identifiers for the data SDK, the Android id from secure settings and the Wi-Fi
 * MAC address; neither method returns null, and "" comes back when nothing can be read.
 */
package com.quadania.mobileappsdk.datasdk.data;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.util.Collections;

/** Device identifiers: the Android id and the Wi-Fi MAC address. */
public class GADCAppUnid {

    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** The wlan0 hardware address as aa:bb:cc:dd:ee:ff, else what WifiManager reports, else "". */
    public static String getMac(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = nif.getHardwareAddress();
                // Skips every interface not named wlan0 (case ignored) and any that reports no
                // hardware address.
                if (!"wlan0".equalsIgnoreCase(nif.getName()) || address == null) {
                    continue;
                }
                StringBuilder mac = new StringBuilder();
                for (byte b : address) {
                    // Each byte becomes two lowercase hex digits and a colon, so a signed byte of
                    // -1 gives "ff:" and six bytes give 18 characters.
                    mac.append(String.format("%02x:", b));
                }
                // An empty address leaves the builder empty, so the loop goes on to the next
                // interface.
                if (mac.length() > 0) {
                    // Drops the trailing colon, so 18 characters become the 17 of
                    // aa:bb:cc:dd:ee:ff.
                    return mac.substring(0, mac.length() - 1);
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when no wlan0 address was found or the enumeration threw; a null manager or
        // connection info throws here and gives "".
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }
}
