/*
 * Static helpers that construct API-level-specific objects and write window layout fields.
 * NetworkManager obtains its TelephonyNetworkSpecifier builder here.
 */
package com.quadania.bob;

import android.net.TelephonyNetworkSpecifier;
import android.view.WindowManager;

public final class NetworkManagerApiHelper {

    public static TelephonyNetworkSpecifier.Builder newTelephonyNetworkSpecifierBuilder() {
        return new TelephonyNetworkSpecifier.Builder();
    }

    public static void setPreferredDisplayModeId(
            WindowManager.LayoutParams params, int preferredDisplayModeId) {
        params.preferredDisplayModeId = preferredDisplayModeId;
    }

    public static void setLayoutInDisplayCutoutMode(
            WindowManager.LayoutParams params, int layoutInDisplayCutoutMode) {
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }

}
