package com.ralvidor.rtc;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ralvidor.rtc.internal.RalviDorInternal;

/**
 * Headless fragment that asks Android for the permissions in its arguments ("Permissions", under
 * "RequestCode") and hands the answer to RalviDorInternal.onPermissionsResult.
 */
public class PermissionFragment extends Fragment {

    public PermissionFragment() {
    }

    public PermissionFragment(Activity activity) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            requestPermissions(getArguments().getStringArray("Permissions"), getArguments().getInt("RequestCode"));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        RalviDorInternal.getInstance().onPermissionsResult(granted, requestCode);
    }
}
