/*
 * Tracks the current Wi-Fi and cellular network handles and pushes them to the native library
 * through updateNetworkHandles; it also opens manufacturer-specific Wi-Fi settings screens and
 * instruction dialogs. init must run first. It seeds both handles from the networks present now
 * and sends them once, then registers callbacks whose onAvailable and onLost rewrite the same two
 * fields and send them again. A handle of -1 means no network of that kind is known. The settings
 * methods read Build.MANUFACTURER in lowercase and try an explicit settings component first, then
 * broader settings actions, and end in an error dialog.
 */
package com.quadania.bob;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TelephonyNetworkSpecifier;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

import java.util.List;

public class NetworkManager {
    private final String LOG_TAG ="bob.NetworkManager";

    static {
        // Runs when the class initializes, before any instance exists, so the native method is
        // bound by the time init calls it. A missing library surfaces as UnsatisfiedLinkError at
        // class loading.
        System.loadLibrary("scene");
    }

    /**
     * Always receives both handles, not only the one that changed, with -1 for none. Calls come
     * from init and from network callbacks, which may run on a different thread from the one that
     * called init.
     */
    public native void updateNetworkHandles(final long wifiHandle, final long cellularHandle);

    private Context m_Context;

    /**
     * Values from Network.getNetworkHandle for the last Wi-Fi and cellular network seen. Each
     * stays -1 until such a network is found and returns to -1 once it is lost; both init and the
     * callbacks write them.
     */
    private long m_WifiHandle = -1;
    private long m_CellularHandle = -1;

    /**
     * The Context serves system services, labels and dialogs; the Activity is used to start
     * settings screens.
     */
    public NetworkManager(Context ctx,Activity activity) {
        m_Context = ctx;
        m_Activity = activity;
    }

    Activity m_Activity;

    /**
     * Registers one cellular request per active subscription, pinned by subscription id, each
     * through its own callback that hands on to networkCallback (a callback can be registered only
     * once). A null list, for example with no SIM, registers nothing.
     */
    void registerSubCellularsCallback(
            ConnectivityManager cm, ConnectivityManager.NetworkCallback networkCallback) {
        SubscriptionManager subscriptionManager =
                (SubscriptionManager)
                        m_Context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

        List<SubscriptionInfo> subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
        // No active subscriptions (e.g. no SIM card)
        if (subscriptions == null) {
            return;
        }
        // init calls this only at API level R or above, where TelephonyNetworkSpecifier and its
        // builder exist.
        for (SubscriptionInfo info : subscriptions) {
            TelephonyNetworkSpecifier specifier =
                    NetworkManagerApiHelper.newTelephonyNetworkSpecifierBuilder()
                            .setSubscriptionId(info.getSubscriptionId())
                            .build();
            NetworkRequest networkRequest =
                    new NetworkRequest.Builder()
                            .addTransportType(
                                    NetworkCapabilities.TRANSPORT_CELLULAR)
                            .setNetworkSpecifier(specifier)
                            .build();
            cm.registerNetworkCallback(networkRequest, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    networkCallback.onAvailable(network);
                }

                @Override
                public void onLost(Network network) {
                    networkCallback.onLost(network);
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    networkCallback.onCapabilitiesChanged(network, networkCapabilities);
                }
            });
        }
    }

    public void init() {
        ConnectivityManager cm = (ConnectivityManager) m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Seeds the handles before any callback is registered. A network with both transports
        // counts as cellular because cellular is tested first, and with two cellular networks the
        // last one listed wins.
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
            if (networkCapabilities != null) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    m_CellularHandle = network.getNetworkHandle();
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    m_WifiHandle = network.getNetworkHandle();
                }
            }
        }
        Log.d(LOG_TAG, "[VCOB] initialize update network handle wifi:"
                + m_WifiHandle + ", cellular:" + m_CellularHandle);
        // Sent even when both handles are still -1, so the native side starts from a known pair.
        updateNetworkHandles(m_WifiHandle, m_CellularHandle);

        // 注册 networkCallback
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Capabilities are fetched again here. If the network is already gone they come
                // back null, and updateHandle ignores the event.
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                updateHandle(network, networkCapabilities);
            }

            @Override
            public void onLost(Network network) {
                // WLAN and CELLULAR can both be lost
                long handle = network.getNetworkHandle();
                Log.w(LOG_TAG, "[VCOB] Network " + network.toString() + " handle: " + handle + " lost!");
                // Only the field holding the lost handle is cleared. For example, with wifi 101
                // and cellular 202, losing 202 gives wifi 101 and cellular -1. A network matching
                // neither field leaves both unchanged but still resends the pair.
                if (handle == m_WifiHandle) {
                    m_WifiHandle = -1;
                }
                if (handle == m_CellularHandle) {
                    m_CellularHandle = -1;
                }
                Log.w(LOG_TAG, "[VCOB] Network handle changed: wifi" + m_WifiHandle + "; cellular:" + m_CellularHandle);
                updateNetworkHandles(m_WifiHandle, m_CellularHandle);
            }

            @Override
            public void onCapabilitiesChanged(Network network,
                                              NetworkCapabilities networkCapabilities) {
                // This callback only logs: Wi-Fi with its downstream bandwidth and whether it is
                // both internet-capable and validated, cellular with whether it is metered. The
                // handles are not touched here.
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    boolean hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                    Log.d(LOG_TAG, "[VCOB] Switch to WIFI, bandwidth: " +
                            networkCapabilities.getLinkDownstreamBandwidthKbps() + "Kbs, internet validated: " + hasInternet);
                    return;
                }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    Log.d(LOG_TAG, "[VCOB] Switch to Cellular, isMetered: " +
                            !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
                }
            }
        };
        // One request listing both transports matches networks with either transport. The
        // per-subscription callbacks forward into this same callback, so a cellular network may be
        // reported twice, and updateHandle then writes the same handle again.
        cm.registerNetworkCallback(request, networkCallback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            registerSubCellularsCallback(cm, networkCallback);
        }
    }

    /**
     * Wi-Fi is tested first here, while init tests cellular first. Each call resends both handles
     * even if neither changed.
     */
    private void updateHandle(Network network, NetworkCapabilities networkCapabilities) {
        if (networkCapabilities == null) {
            return;
        }
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            m_WifiHandle = network.getNetworkHandle();
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            m_CellularHandle = network.getNetworkHandle();
        }
        Log.d(LOG_TAG, "[VCOB] update network handle wifi:"
                + m_WifiHandle + ", cellular:" + m_CellularHandle);
        updateNetworkHandles(m_WifiHandle, m_CellularHandle);
    }

    /**
     * Same as calling openWlanPlusSettings; no dialog is shown here.
     */
    public void openWlanPlusSettingsThenShowInstructions() {
        openWlanPlusSettings();
    }

    public void openWlanPlusSettings() {
        // Lower-cased substring matching makes this case-insensitive, unlike the exact match in
        // MarketCommentUtils.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
            // 华为 WLAN+ 设置
            openHuaweiWlanPlus();
        } else if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi")) {
            // 小米 Wi-Fi Assistant 设置
            openXiaomiWlanPlus();
        } else {
            // 其他品牌，打开通用WiFi设置
            openGenericWifiSettings();
        }
    }

    /**
     * Starts an explicit ComponentName inside com.android.settings. If that activity does not
     * exist on the device, startActivity throws and the generic Wi-Fi screen opens instead.
     */
    private void openHuaweiWlanPlus() {
        try {
            // 尝试打开华为 WLAN+ 设置
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(
                    "com.android.settings",
                    "com.android.settings.Settings$WifiAssistantSettingsActivity"
            ));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            m_Activity.startActivity(intent);
        } catch (Exception e) {
            // 如果失败了，打开通用WiFi设置
            openGenericWifiSettings();
        }
    }

    /**
     * Three tiers: the explicit settings activity, then Settings.ACTION_WIRELESS_SETTINGS, then
     * openGenericWifiSettings. Each tier runs only when the one before it throws.
     */
    private void openXiaomiWlanPlus() {
        try {
            // 尝试打开小米 Wi-Fi 设置
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(
                    "com.android.settings",
                    "com.android.settings.Settings$ConfigureWifiSettingsActivity"
            ));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            m_Activity.startActivity(intent);
        } catch (Exception e) {
            try {
                // 尝试其他可能的小米设置
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                m_Activity.startActivity(intent);
            } catch (Exception e2) {
                openGenericWifiSettings();
            }
        }
    }

    /**
     * Last step of the Wi-Fi settings paths. If even the standard Wi-Fi settings action fails, the
     * user sees an error dialog instead of an exception.
     */
    private void openGenericWifiSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            m_Activity.startActivity(intent);
        } catch (Exception e) {
            showErrorDialog(m_Context,"Could not open network settings");
        }
    }

    /**
     * Chooses the title and steps with the same lowercase manufacturer test as
     * openWlanPlusSettings and names the app by its label; in the last branch the label appears
     * twice. 'Open Settings' reruns openWlanPlusSettings, while 'System Settings' opens the
     * top-level settings screen with its own error dialog. m_Context must be able to host a
     * window, as an Activity context does, for show() to work.
     */
    public void showWhitelistInstructions() {
        String appLabel = m_Context.getApplicationInfo().loadLabel(m_Context.getPackageManager()).toString();
        String manufacturer = Build.MANUFACTURER.toLowerCase();

        String message;
        String title;

        if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
            title = "Add to WLAN+ Whitelist";
            message = "1. Go to 'WLAN+' in Settings\n" +
                    "2. Select 'Advanced settings'\n" +
                    "3. Choose 'Whitelist for unvalidated apps'\n" +
                    "4. Find and enable '" + appLabel + "'";
        } else if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi")) {
            title = "Enable Wi-Fi Assistant";
            message = "1. Open Wi-Fi settings\n" +
                    "2. Tap 'Wi-Fi Assistant' or 'Dual channel acceleration'\n" +
                    "3. Select 'App Acceleration'\n" +
                    "4. Enable '" + appLabel + "' in application list";
        } else {
            title = "Network Boost Setup";
            message = "Please enable network acceleration for '" + appLabel + "':\n" +
                    "1. Go to Network settings\n" +
                    "2. Find 'Dual channel acceleration'\n" +
                    "3. Add '" + appLabel + "' to allowed apps";
        }

        new AlertDialog.Builder(m_Context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Open Settings", (dialog, which) -> openWlanPlusSettings())
                .setNeutralButton("System Settings", (dialog, which) -> {
                    try {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        m_Activity.startActivity(intent);
                    } catch (Exception e) {
                        showErrorDialog(m_Context,"Could not open settings");
                    }
                })
                .show();
    }

    /**
     * Acts only for the matching manufacturer and does nothing elsewhere. The custom action
     * carries TYPE set to whitelist_settings, and any failure, including no activity for that
     * action, is silently ignored.
     */
    public void openDirectWhitelistScreen() {
        // 直接打开小米的白名单界面

        String manufacturer = Build.MANUFACTURER.toLowerCase();

        if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi")) {
            try {
                // MIUI 的 Wi-Fi 助手设置页面
                Intent intent = new Intent("miui.intent.action.NETWORK_SETTINGS");
                intent.putExtra("TYPE", "whitelist_settings");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                m_Activity.startActivity(intent);
            } catch (Exception e) {
                // 忽略错误
            }
        }
    }

    /**
     * Uses the given context, which must be able to show a window; the Ok button only dismisses
     * the dialog.
     */
    private void showErrorDialog(Context ctx,String message) {
        new AlertDialog.Builder(ctx)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton("Ok",null)
                .show();
    }

    /**
     * Reports only whether the active default network has internet and is validated. It returns
     * false below API 23 or when there is no active network, or it is gone by the time its
     * capabilities are read.
     */
    public boolean isDualNetworkActive() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetwork exists only from API 23, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities capabilities =
                        connectivityManager.getNetworkCapabilities(activeNetwork);
                // 检查当前网络是否可上网且已验证
                return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
        }
        return false;
    }
}
