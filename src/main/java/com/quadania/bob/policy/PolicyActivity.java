/*
 * Decides at launch whether to show the consent flow or go straight to Unity. A boolean flag in
 * the activity's own preferences records consent. When the flag is set, Unity starts and push is
 * initialized. Otherwise the policy dialog appears, and its dismissal, by "yes", either saves the
 * flag and starts Unity directly for one channel or shows the permissions dialog, whose dismissal
 * saves the flag and starts Unity.
 */
package com.quadania.bob.policy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.quadania.bob.utils.AppConfigReader;

public class PolicyActivity  extends Activity {

    private SharedPreferences m_SharedPreferences = null;
    private boolean m_isLicenseDialog = false;
    private Dialog mDialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Installs the version-update preference file as SharePreferenceUtils' store; the consent
        // flag is not kept there.
        m_SharedPreferences =  getSharedPreferences(GameConstants.PREFKEY_VERSIONUPDATESTATE, MODE_PRIVATE);
        SharePreferenceUtils.setDefaultPreference(this, m_SharedPreferences);


        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT); 
        StartPolicy();
    }

    private void StartPolicy() {
        // getPreferences opens a file named after this activity class, a different file from the
        // one at onCreate, and only this file holds the consent flag.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        m_isLicenseDialog = prefs.getBoolean(GameConstants.PREFKEY_PERMISSIONS_CLICKED, false);
        if (m_isLicenseDialog) {
            StartUnity();
            PushManager.getInstance().initialize(this);
        } else {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    showPolicyDiaglog();
                }
            };
            // Already on the UI thread here, so runOnUiThread runs the dialog code at once.
            this.runOnUiThread(runnable);
        }
    }

    private void StartUnity() {
        Intent intent= new Intent();
        intent.setClassName(this,"com.unity3d.player.UnityPlayerActivity");
        startActivity(intent);
        // Finishing removes this activity, so backing out of Unity does not return to it.
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Dismissing keeps a showing dialog from outliving the destroyed window. Its listener is
        // dropped first: being destroyed ("no", or a rotation) is not consent.
        if (mDialog != null) {
            mDialog.setOnDismissListener(null);
            mDialog.dismiss();
        }
    }

    private void showPolicyDiaglog() {
        // Holds the showing dialog so that onDestroy can dismiss it.
        mDialog  =  PolicyDiaglog.show(this, new DialogInterface.OnDismissListener()
        {
           @Override
            public void onDismiss(DialogInterface dialog)
            {
                String channelName = AppConfigReader.getMetadataValue(PolicyActivity.this, "GameChannelName");

                Log.d("bob", String.format("GameChannelName: %s", channelName));
                Log.d("bob", String.format("GameChannelName channelName .equals('ad_kuaishou'): %s", channelName.equals("ad_kuaishou")));

                // Exact, case-sensitive match. This channel skips the permissions dialog, and push
                // is not initialized on this path in this run; on the next launch the saved flag
                // leads to initialization.
                if (channelName.equals("ad_kuaishou"))
                {
                    // apply updates the in-memory value at once and writes to disk in the
                    // background.
                    getPreferences(Context.MODE_PRIVATE).edit()
                               .putBoolean(GameConstants.PREFKEY_PERMISSIONS_CLICKED, true)
                               .apply();
                    Runnable runnableUi = new Runnable() {
                           @Override
                           public void run() {
                               StartUnity();
                           }
                       };

                    PolicyActivity.this.runOnUiThread(runnableUi);
                } else {
                    // Reassigned so that onDestroy dismisses the permissions dialog rather than
                    // the already dismissed policy dialog.
                    mDialog = PermissionsDialog.show(PolicyActivity.this, new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {

                            // The dialog is not cancelable, so this runs after its button or any
                            // dismissal from code.
                            getPreferences(Context.MODE_PRIVATE).edit()
                                    .putBoolean(GameConstants.PREFKEY_PERMISSIONS_CLICKED, true)
                                    .apply();
                            Runnable runnableUi = new Runnable() {
                                @Override
                                public void run() {
                                    StartUnity();
                                }
                            };

                            PolicyActivity.this.runOnUiThread(runnableUi);

                        }
                    });
                }
            }
           
        });
    }
}
