package com.ralvidor.rtc.internal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/** Opens this app's page in the system settings, where the user can grant a denied permission. */
public class PermissionSettingsHelper {
    private static final PermissionSettingsHelper INSTANCE = new PermissionSettingsHelper();

    public static PermissionSettingsHelper getInstance() {
        return INSTANCE;
    }

    public void openSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
