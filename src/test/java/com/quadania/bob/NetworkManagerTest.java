/*
 * Tests NetworkManager against Robolectric's connectivity shadow. init reports the Wi-Fi and
 * cellular network handles to native code, seen here as log lines under the tag "scene". It
 * reports again from its registered NetworkCallbacks whenever a network is lost or becomes
 * available, using -1 for a network that is gone. The other tests cover which settings screen
 * opens for a manufacturer and the generic Wi-Fi fallback, the instruction dialog whose positive
 * button opens settings, and isDualNetworkActive. That last check needs the active network to be
 * both internet-capable and validated.
 */
package com.quadania.bob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    private Activity activity;
    private ConnectivityManager cm;
    private NetworkManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The activity is passed as both constructor arguments.
        manager = new NetworkManager(activity, activity);
    }

    /**
     * Collects the native calls in the order they were logged, so index 0 is the first report.
     */
    private static List<String> nativeCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("scene")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /**
     * Builds capabilities with exactly one transport and any number of capabilities; with none
     * given, only the transport is set.
     */
    private static NetworkCapabilities capabilities(int transport, int... capabilities) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        for (int capability : capabilities) {
            shadowOf(caps).addCapability(capability);
        }
        return caps;
    }

    @Test
    public void initPushesTheHandlesToNativeCodeAndAgainOnChanges() {
        // Clearing the capabilities of the shadow's existing networks leaves only the two networks
        // added below reporting a transport type.
        for (Network network : cm.getAllNetworks()) {
            shadowOf(cm).setNetworkCapabilities(network, null);
        }
        Network wifi = ShadowNetwork.newInstance(101);
        Network cellular = ShadowNetwork.newInstance(102);
        shadowOf(cm).addNetwork(wifi, null);
        shadowOf(cm).addNetwork(cellular, null);
        shadowOf(cm).setNetworkCapabilities(wifi, capabilities(NetworkCapabilities.TRANSPORT_WIFI));
        shadowOf(cm).setNetworkCapabilities(cellular, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR));

        manager.init();
        // The handles are read from the networks instead of being assumed from the ids 101 and
        // 102.
        long wifiHandle = wifi.getNetworkHandle();
        long cellularHandle = cellular.getNetworkHandle();
        assertEquals("updateNetworkHandles wifi=" + wifiHandle + " cellular=" + cellularHandle, nativeCalls().get(0));

        // Every registered callback gets onLost, as the system would deliver it; the manager's
        // callback then reports wifi=-1 while cellular keeps its handle.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(wifi);
        }
        assertEquals("updateNetworkHandles wifi=-1 cellular=" + cellularHandle, nativeCalls().get(1));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            // onAvailable restores the Wi-Fi handle, giving the same report as the first one.
            callback.onAvailable(wifi);
        }
        assertEquals("updateNetworkHandles wifi=" + wifiHandle + " cellular=" + cellularHandle, nativeCalls().get(2));

        // With two SIMs, each subscription's request is registered with a callback of its own.
        shadowOf(activity.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).buildSubscriptionInfo());
        int registered = shadowOf(cm).getNetworkCallbacks().size();
        new NetworkManager(activity, activity).init();
        // Two active subscriptions give two callbacks, and init registers one more besides them,
        // so the count grows by 3.
        assertEquals(registered + 3, shadowOf(cm).getNetworkCallbacks().size());
    }

    @Test
    public void settingsScreensFollowTheBrandAndFallBack() {
        ShadowBuild.setManufacturer("HONOR");
        // Activity checking is still off here, so the manufacturer-specific intent is recorded
        // even though no such screen exists.
        manager.openWlanPlusSettings();
        assertEquals("com.android.settings.Settings$WifiAssistantSettingsActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With no such screen on the device, the generic Wi-Fi settings open instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Only the generic Wi-Fi settings intent resolves; with activity checking on, the
        // manufacturer screen cannot start and the manager falls back to this intent.
        Intent wifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new android.content.pm.ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "WifiSettings";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(wifiSettings, settingsApp);
        ShadowBuild.setManufacturer("Xiaomi");
        manager.openWlanPlusSettings();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void whitelistInstructionsNameTheAppAndOpenSettings() {
        ShadowBuild.setManufacturer("Xiaomi");
        // The dialog's title and message name the feature and the app by its label.
        manager.showWhitelistInstructions();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enable Wi-Fi Assistant", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Enable 'Bob'"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the positive button posted, which opens the Wi-Fi configuration screen
        // for this manufacturer.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.android.settings.Settings$ConfigureWifiSettingsActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dualNetworkIsActiveOnlyOnAValidatedInternetNetwork() {
        // The shadow's default active network is used, and only its capabilities change between
        // the two checks.
        Network active = cm.getActiveNetwork();
        shadowOf(cm).setNetworkCapabilities(active, capabilities(NetworkCapabilities.TRANSPORT_WIFI,
                NetworkCapabilities.NET_CAPABILITY_INTERNET));
        // A Wi-Fi network with internet capability alone is not enough, because it is not
        // validated.
        assertFalse(manager.isDualNetworkActive());
        shadowOf(cm).setNetworkCapabilities(active, capabilities(NetworkCapabilities.TRANSPORT_WIFI,
                NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        assertTrue(manager.isDualNetworkActive());
    }
}
