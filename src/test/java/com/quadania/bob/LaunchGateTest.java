/*
 * Tests the launch gate in PolicyActivity: a policy dialog with yes and no, then a permissions
 * dialog, then the start of UnityPlayerActivity and the push services. The cases are consent,
 * refusal, destruction of the activity while the permissions dialog shows, and a channel set in
 * app metadata that skips the permissions dialog. click idles the main looper after each tap so
 * that dialog changes posted by the tap take effect before the next lookup. Refusal and
 * destruction leave PREFKEY_PERMISSIONS_CLICKED unset in the activity's preferences and start
 * nothing.
 */
package com.quadania.bob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.igexin.sdk.GTIntentService;
import com.quadania.bob.policy.GameConstants;
import com.quadania.bob.policy.PolicyActivity;
import com.unity3d.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchGateTest {

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstRunShowsPolicyThenPermissionsThenStartsUnityAndPush() {
        ActivityController<PolicyActivity> controller = Robolectric.buildActivity(PolicyActivity.class).setup();
        PolicyActivity activity = controller.get();
        Dialog policy = ShadowDialog.getLatestDialog();
        assertTrue(policy.isShowing());
        click(policy, R.id.yes);

        Dialog permissions = ShadowDialog.getLatestDialog();
        // The permissions dialog lists six rows, and the sixth is the location row.
        ViewGroup items = permissions.findViewById(R.id.items);
        assertEquals(6, items.getChildCount());
        assertEquals("地理位置", ((TextView) items.getChildAt(5).findViewById(R.id.name)).getText().toString());
        click(permissions, R.id.button);

        assertEquals("com.unity3d.player.UnityPlayerActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Once Unity is started the gate activity finishes itself.
        assertTrue(activity.isFinishing());

        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService returns services in start order, so BobPushService must be started
        // before the client-id intent.
        assertEquals(BobPushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent clientId = shadowOf(app).getNextStartedService();
        assertEquals(GTIntentService.ACTION_CLIENT_ID, clientId.getAction());
        // Running BobIntentService with the client-id intent makes it log the id under the tag
        // "intentSer".
        Robolectric.buildService(BobIntentService.class, clientId).create().startCommand(0, 1);
        String id = clientId.getStringExtra(GTIntentService.EXTRA_CLIENT_ID);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("intentSer")) {
            // "|=" keeps the flag set once any line ends with the id, whatever lines follow.
            logged |= item.msg.endsWith("clientid = " + id);
        }
        assertTrue(logged);

        // A second start goes straight to Unity.
        PolicyActivity second = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        assertEquals("com.unity3d.player.UnityPlayerActivity",
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noClosesTheAppWithNothingSavedOrStarted() {
        ActivityController<PolicyActivity> controller = Robolectric.buildActivity(PolicyActivity.class).setup();
        PolicyActivity activity = controller.get();
        click(ShadowDialog.getLatestDialog(), R.id.no);
        assertTrue(activity.isFinishing());
        // Tearing down and idling lets any posted start happen before the checks, so its absence
        // is meaningful.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Only the policy dialog was ever shown, so the permissions dialog never opened after
        // "no".
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean(GameConstants.PREFKEY_PERMISSIONS_CLICKED, false));
    }

    @Test
    public void destroyedDuringThePermissionsDialogClosesItWithNoConsent() {
        ActivityController<PolicyActivity> controller = Robolectric.buildActivity(PolicyActivity.class).setup();
        click(ShadowDialog.getLatestDialog(), R.id.yes);
        Dialog permissions = ShadowDialog.getLatestDialog();
        // Destroying the activity while the permissions dialog is up must dismiss that dialog and
        // leave consent unsaved.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(permissions.isShowing());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertFalse(controller.get().getPreferences(Context.MODE_PRIVATE).getBoolean(GameConstants.PREFKEY_PERMISSIONS_CLICKED, false));
    }

    @Test
    public void kuaishouChannelSkipsThePermissionsDialog() {
        Application app = RuntimeEnvironment.getApplication();
        // Editing the installed package info in place makes PolicyActivity read this channel value
        // from its application metadata.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("GameChannelName", "ad_kuaishou");
        PolicyActivity activity = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        Dialog policy = ShadowDialog.getLatestDialog();
        click(policy, R.id.yes);
        // The latest dialog is still the policy dialog, so no permissions dialog followed "yes"
        // and Unity started directly.
        assertEquals(policy, ShadowDialog.getLatestDialog());
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }
}
