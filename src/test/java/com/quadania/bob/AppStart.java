/*
 * Runs a scripted launch, a purchase, a push payload and a second launch, printing to standard
 * output and asserting nothing. launch builds PolicyActivity, taps through the two launch dialogs
 * when the first is showing, prints the activity it started, and then drains the services started
 * so far. runStartedServices prints every started service but runs only BobIntentService, then
 * prints and clears that service's log lines. ShadowDialog.reset before the second launch makes
 * getLatestDialog report only dialogs from that launch.
 */
package com.quadania.bob;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.igexin.sdk.GTIntentService;
import com.quadania.bob.policy.PolicyActivity;
import com.unity3d.player.R;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import devicekeystore.AndroidKeyStoreProvider;

/**
 * Starts the app on Robolectric and plays the device and the user: taps through the launch
 * dialogs, runs the services the app starts, and prints what the app does. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Recurses through the view tree, returning each TextView's text with newlines turned into
     * spaces and " | " after it; a ViewGroup that is not visible contributes nothing, but a
     * TextView's own visibility is not checked.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().replace('\n', ' ') + " | ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    private static void tap(Dialog dialog, int id, String name) {
        System.out.println("user taps \"" + name + "\"");
        dialog.findViewById(id).performClick();
        // Idling the main looper runs what the click posted, such as showing the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void runStartedServices(Application app) {
        Intent service;
        // getNextStartedService removes each intent as it returns it, so the loop ends once the
        // queue is empty.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("service started: " + service.getComponent().getClassName());
            if (service.getComponent().getClassName().equals(BobIntentService.class.getName())) {
                // Builds and creates the service with the started intent, then delivers it with
                // flags 0 and start id 1.
                Robolectric.buildService(BobIntentService.class, service).create().startCommand(0, 1);
            }
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("intentSer")) {
            System.out.println("BobIntentService: " + item.msg);
        }
        // Clearing the log keeps the next call from printing the same lines again.
        ShadowLog.clear();
    }

    private static void launch(Application app) {
        System.out.println("== launching PolicyActivity");
        Activity policy = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing or hidden dialog means the launch skips consent and goes straight to the next
        // activity.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog shown: " + texts(dialog.getWindow().getDecorView()));
            tap(dialog, R.id.yes, "yes");
            // After "yes" the latest dialog is the second, permissions, dialog.
            dialog = ShadowDialog.getLatestDialog();
            System.out.println("dialog shown: " + texts(dialog.getWindow().getDecorView()));
            tap(dialog, R.id.button, "button");
        }
        Intent started = shadowOf(policy).getNextStartedActivity();
        System.out.println("activity started: " + started.getComponent().getClassName());
        runStartedServices(app);
    }

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // The software keystore provider is installed first so that keystore lookups made during
        // launch find one.
        AndroidKeyStoreProvider.install();
        launch(app);

        UnityPlayerActivity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        System.out.println("the game buys: 1|p1|Gem|6|1|CNY|s1|ext");
        // The order is a "|"-separated string passed together with a role; idling runs whatever
        // the handler posted to the main thread.
        unity.payHandler.ChannelBuyMoney("1|p1|Gem|6|1|CNY|s1|ext", "role");
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("the push server sends a payload");
        // Plays a push delivery by starting BobIntentService with the transmit action and the
        // payload bytes; runStartedServices then runs it.
        app.startService(new Intent(app, BobIntentService.class).setAction(GTIntentService.ACTION_TRANSMIT)
                .putExtra(GTIntentService.EXTRA_PAYLOAD, "hello from push".getBytes()));
        runStartedServices(app);

        ShadowDialog.reset();
        launch(app);
    }
}
