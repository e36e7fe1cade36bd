/*
 * Collects network details into the inherited dataMap once: MAC, a numeric connection type, Wi-Fi
 * state, signal level and link speed, the IPv4 address from WifiInfo, an IPv6 address from
 * ConnectivityManager, and SSID/BSSID unless config.gadc.is_gplay is "1". The static helpers
 * getIp, intToIp and getLocalIpV6ForNetwork need no instance. getLocalIpV6 enumerates every
 * interface and caches the joined result in m_ipv6. inToIPv6 filters one address string that
 * carries a scope suffix.
 */
package com.quadania.mobileappsdk.datasdk.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.quadania.mobileappsdk.datasdk.internal.GADCHashMap;
import com.quadania.mobileappsdk.datasdk.internal.GADCPreferences;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

public class GADCWifi extends GADCIData {

    /**
     * Holds getLocalIpV6's comma-joined result between calls; it is reused only when non-empty.
     */
    private String m_ipv6;

    public GADCWifi(Context context) {
        super(context);
    }

    @Override
    public GADCHashMap build() {
        // A non-empty map means an earlier build finished, so it is returned as is.
        if (dataMap.size() > 0) {
            return dataMap;
        }
        dataMap.put("mac", GADCAppUnid.getMac(this.context));
        dataMap.put("net_type", getCurrentNetType());
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            dataMap.put("wifi_status", wifiManager.getWifiState());
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                // Maps the RSSI into 100 levels, giving a value from 0 to 99.
                dataMap.put("rssi", WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100));
                dataMap.put("wifi_speed", wifiInfo.getLinkSpeed());
                // WifiInfo reports 0 when there is no IPv4 address, which formats as 0.0.0.0.
                dataMap.put("inner_ip", intToIp(wifiInfo.getIpAddress()));
                dataMap.put("ipv6", getLocalIpV6ForNetwork(context));
                String is_gplay = GADCPreferences.getUserInfo("config.gadc.is_gplay");
                if (!TextUtils.isEmpty(is_gplay) && "1".equals(is_gplay)) {
                } else {
                    if (wifiInfo.getSSID() != null) {
                        // Removes every double quote, so a reported "\"Home\"" becomes Home.
                        dataMap.put("ssid", wifiInfo.getSSID().replaceAll("\"", ""));
                    }
                    dataMap.put("bssid", wifiInfo.getBSSID());
                }
            }
        }
        return dataMap;
    }

    public static String getIp(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // A null WifiInfo throws here; the catch turns that into a null return.
                return intToIp(wifiInfo.getIpAddress());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getCurrentNetType() {
        // Result codes: 0 for no active connection, a non-Wi-Fi and non-mobile type, or an error;
        // 1 for Wi-Fi; 2 to 5 for mobile generations.
        int ipType = 0;
        try {
            ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = mConnectivity.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    ipType = 1;
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // Read before the switch but only used in the default branch. If it is null
                    // there, the comparison throws and 0 is returned.
                    String subtypeName = info.getSubtypeName();
                    switch (info.getSubtype()) {
                        /**
                         * 2G
                         */
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            ipType = 2;
                            break;
                        /**
                         * 3G
                         */
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            ipType = 3;
                            break;
                        /**
                         * 4G
                         */
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            ipType = 4;
                            break;
                        /**
                         * 5G
                         */
                        case TelephonyManager.NETWORK_TYPE_NR:
                            ipType = 5;
                            break;
                        // Both arms assign 3, so every unlisted mobile subtype, including
                        // NETWORK_TYPE_UNKNOWN, reports 3.
                        default:
                            // 其余类型均按3G处理
                            if (subtypeName.equalsIgnoreCase("TD-SCDMA") || subtypeName.equalsIgnoreCase("WCDMA") || subtypeName.equalsIgnoreCase("CDMA2000")) {
                                ipType = 3;
                            } else {
                                ipType = 3;
                            }
                            break;
                    }
                }
            }
        } catch (Exception e) {
        }
        return ipType;
    }

    /**
     * 将得到的int类型的IP转换为String类型
     */
    public static String intToIp(int ip) {
        // The int holds the first octet in its lowest byte, so 0x0101A8C0 becomes 192.168.1.1.
        return (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                (ip >> 24 & 0xFF);
    }

    private String inToIPv6(String ip) {
        try {
            // Only strings carrying a %scope suffix are considered; everything else yields
            // 0.0.0.0.
            if (ip == null || !ip.contains("%")) {
                return "0.0.0.0";
            }

            ip = ip.split("%")[0];
            // 排除以fe/fc开头的地址
            if (ip != null && ip.contains(":")) {
                String[] ipv6 = ip.split(":");
                // Requires exactly 6 or 8 colon-separated groups with no "fe" or "fc" inside the
                // first one. "2001:db8:1:2:3:4:5:6%wlan0" passes, while the compressed
                // "2001:db8::1%wlan0" splits into 4 parts and yields 0.0.0.0.
                if ((ipv6.length == 6 || ipv6.length == 8) && !ipv6[0].contains("fe") && !ipv6[0].contains("fc")) {
                    return ip;
                }
            }

        } catch (Throwable e) {

        }
        return "0.0.0.0";
    }

    public String getLocalIpV6() {

        try {
            // An empty cached value is not reused, so interfaces are enumerated again on each call
            // until one is found.
            if (!TextUtils.isEmpty(m_ipv6)) {
                return m_ipv6;
            }
            StringBuilder ipV6 = new StringBuilder();
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet6Address) {
                        // Each non-loopback IPv6 address is followed by a comma, so the result
                        // ends in a comma. It also includes link-local addresses.
                        ipV6.append(inetAddress.getHostAddress());
                        ipV6.append(",");
                    }
                }
            }
            m_ipv6 = ipV6.toString();
            return m_ipv6;
        } catch (Throwable ex) {
            Log.e("IP Address", ex.toString());
        }

        // Reached only after an exception; m_ipv6 keeps its earlier value.
        return "";
    }

    public static String getLocalIpV6ForNetwork(Context context) {
        // 1. 检查SDK版本（ConnectivityManager获取IPv6需API 23+）
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.w("IPv6", "API版本不支持IPv6获取");
            return ""; // 低版本直接返回空
        }

        try {
            // Looks only at the default active network's link addresses, unlike getLocalIpV6,
            // which walks every interface.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return "";
            }

            // 2. 获取当前活动的网络连接（仅关注默认网络，如WiFi/4G）
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                return ""; // 无活动网络
            }

            // 3. 获取该网络的链路属性（包含IP地址列表）
            LinkProperties linkProperties = connectivityManager.getLinkProperties(activeNetwork);
            if (linkProperties == null) {
                return "";
            }

            // 4. 遍历IP地址，返回第一个IPv6地址
            List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
            // Returns the first non-loopback IPv6 in list order, which may be link-local.
            for (LinkAddress linkAddress : linkAddresses) {
                InetAddress address = linkAddress.getAddress();
                // 仅保留IPv6地址，排除回环地址（::1）
                if (address instanceof Inet6Address && !address.isLoopbackAddress()) {
                    String ipv6 = address.getHostAddress();
                    Log.e("giant","ConnectivityManager获取IPv6" + ipv6);
                    return ipv6;
                }
            }
        } catch (Throwable e) {
            Log.e("IPv6", "ConnectivityManager获取IPv6失败", e);
        }

        // An empty string covers no active network, no link properties, no IPv6 address, or an
        // exception.
        return ""; // 未找到IPv6地址
    }
}
