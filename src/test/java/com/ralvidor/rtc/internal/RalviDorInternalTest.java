/*
 * Drives the RalviDorInternal singleton from Java and checks what it passes to the event handler,
 * Android services and its native library. Native calls are read back from log entries under the
 * "ralvidor" tag, newest last. event() feeds a JSON event into onCallBackEvent and idles the main
 * looper so posted delivery runs. The tests cover event routing, the microphone permission flow,
 * audio mode, speaker, volume, network type, and screen capture through
 * ScreenCaptureAssistantActivity and ScreenCaptureService.
 */
package com.ralvidor.rtc.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.ralvidor.rtc.PermissionFragment;
import com.ralvidor.rtc.RalviDorEventHandler;
import com.ralvidor.screen.ScreenCaptureAssistantActivity;
import com.ralvidor.screen.ScreenCaptureService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RalviDorInternalTest {
    static {
        // The engine loads its own library before it calls the Java side.
        System.loadLibrary("ralvidor");
    }

    private final RalviDorInternal engine = RalviDorInternal.getInstance();
    private final List<String> handled = new ArrayList<>();
    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Points the engine at this test's new activity, which hosts the permission fragment and
        // starts activities below.
        engine.registerActivity(activity);
    }

    private RalviDorEventHandler recordingHandler() {
        // Records each call as method name plus Arrays.toString of its arguments, for example
        // onJoinRoomFailed[404].
        return (RalviDorEventHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RalviDorEventHandler.class},
                (proxy, method, args) -> handled.add(method.getName() + Arrays.toString(args)));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastNativeCall() {
        List<ShadowLog.LogItem> calls = ShadowLog.getLogsForTag("ralvidor");
        // Returns "" when nothing has been logged yet.
        return calls.isEmpty() ? "" : calls.get(calls.size() - 1).msg;
    }

    private void event(int type, int status, String data) {
        // data is quoted, so a nested JSON object travels as a string value, such as the roomName
        // and memberId of event 1006.
        engine.onCallBackEvent("{\"evtType\":" + type + ",\"statusCode\":" + status + ",\"message\":\"\",\"index\":0,\"data\":"
                + org.json.JSONObject.quote(data) + "}");
        idle();
    }

    @Test
    public void eventsReachTheHandlerWithTheirValuesOrElseNativeCode() {
        engine.registerEventHandler(recordingHandler());
        // 1006 with status 200 expects onJoinRoomSuccess with roomName and memberId; 1007 passes
        // only the status; 1009 passes volumeInfo on as a string; 1016 spreads level, score and
        // detail; text that is not JSON reaches no handler method.
        event(1006, 200, "{\"roomName\":\"room1\",\"memberId\":\"m7\"}");
        event(1007, 404, "");
        event(1009, 200, "{\"volumeInfo\":\"[{\\\"m7\\\":80}]\"}");
        event(1016, 200, "{\"qualityLevel\":2,\"qualityScore\":87,\"qualityDetail\":\"jitter\"}");
        engine.onCallBackEvent("not json");
        idle();
        assertEquals(Arrays.asList("onJoinRoomSuccess[room1, m7]", "onJoinRoomFailed[404]",
                "onAudioVolumeIndication[[{\"m7\":80}]]", "onChangeRoomQuality[2, 87, jitter]"), handled);

        // With no handler, events are expected to go to native deliverMsgFromMainThread with their
        // type and whole JSON; unparsable text goes with type 0.
        engine.registerEventHandler(null);
        event(1008, 0, "");
        assertTrue(lastNativeCall(), lastNativeCall().startsWith("deliverMsgFromMainThread 1008 {\"evtType\":1008"));
        engine.onCallBackEvent("not json");
        idle();
        assertEquals("deliverMsgFromMainThread 0 not json", lastNativeCall());
    }

    private void answerPermission(boolean granted) {
        // The fragment is looked up by its canonical class name used as the tag.
        PermissionFragment fragment = (PermissionFragment) activity.getFragmentManager()
                .findFragmentByTag(PermissionFragment.class.getCanonicalName());
        if (granted) {
            // Granting in the shadow application first makes the engine's later permission check
            // see the permission.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        // The request code comes from the permission screen the fragment started, so the answer
        // matches its request.
        int code = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        fragment.onRequestPermissionsResult(code, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    private boolean checkPermissions(int module) {
        // checkPermissions is private and static, so it is called by reflection with the module
        // number and true.
        boolean result = ReflectionHelpers.callStaticMethod(RalviDorInternal.class, "checkPermissions",
                ClassParameter.from(int.class, module), ClassParameter.from(boolean.class, true));
        idle();
        return result;
    }

    @Test
    public void microphonePermissionAnswersReachNativeCode() {
        assertFalse(checkPermissions(1));
        // The fragment asks Android through the permission screen.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).peekNextStartedActivityForResult().intent
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        answerPermission(false);
        // The trailing number is 0 after module 1's request and 1 after module 2's.
        assertEquals("nativePermissionsResult false 0", lastNativeCall());

        // Module 1 asks only once; other modules ask each time, and the third denial in a row
        // offers the settings screen.
        assertFalse(checkPermissions(1));
        // No fragment is found, because module 1 does not ask a second time.
        assertEquals(null, activity.getFragmentManager().findFragmentByTag(PermissionFragment.class.getCanonicalName()));
        checkPermissions(2);
        answerPermission(false);
        assertEquals("nativePermissionsResult false 1", lastNativeCall());
        checkPermissions(2);
        answerPermission(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("麦克风权限", shadowOf(dialog).getTitle().toString());
        // The positive button is expected to open this app's details settings page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        checkPermissions(2);
        // Once granted, the native result reports true and the next check for module 2 returns
        // true at once.
        answerPermission(true);
        assertEquals("nativePermissionsResult true 1", lastNativeCall());
        assertTrue(checkPermissions(2));
    }

    @Test
    public void audioRoutingVolumeAndNetworkTypeReachTheDeviceAndNativeCode() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The media stream is expected to be reported at once, while mode and speaker change only
        // after the looper idles.
        engine.startAudioManager(AudioManager.MODE_IN_COMMUNICATION);
        assertEquals("nativeSetAndroidMediaStream true", lastNativeCall());
        idle();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());

        // enableLoudspeaker returns true straight away; the speaker state changes only after the
        // idle.
        assertTrue(engine.enableLoudspeaker(false, -2));
        idle();
        assertFalse(audio.isSpeakerphoneOn());

        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
        engine.setStreamVolume();
        // Volume is reported as a percentage in integer math: with a maximum of 15, max / 2 is 7
        // and 7 * 100 / 15 = 46.
        assertEquals("nativeSetStreamVolume " + (max / 2 * 100 / max), lastNativeCall());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The engine's registered callbacks are called directly: a Wi-Fi capability change is
        // expected to report type 1, and a loss type 0.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), wifi);
        }
        assertEquals("nativeSetNetworkType 1", lastNativeCall());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(cm.getActiveNetwork());
        }
        assertEquals("nativeSetNetworkType 0", lastNativeCall());

        engine.stopAudioManager();
        // A speaker request right after the stop finds the manager released when its task runs.
        assertTrue(engine.enableLoudspeaker(true, -2));
        idle();
        // After the stop, the mode is expected back at MODE_NORMAL and every network callback
        // unregistered.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    /** Opens the capture screen as the engine does and answers it with resultCode. */
    private void answerCaptureScreen(int resultCode, Intent data) {
        // Expected to start ScreenCaptureAssistantActivity from the application, which then asks
        // Android for capture for a result.
        assertTrue(engine.startScreenRecord(true));
        idle();
        Intent capture = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenCaptureAssistantActivity.class.getName(), capture.getComponent().getClassName());
        ScreenCaptureAssistantActivity assistant = Robolectric.buildActivity(ScreenCaptureAssistantActivity.class, capture).setup().get();
        Intent request = shadowOf(assistant).getNextStartedActivityForResult().intent;
        // The result given to the assistant is what it passes on to the engine.
        shadowOf(assistant).receiveResult(request, resultCode, data);
        idle();
    }

    @Test
    public void screenRecordRunsInAForegroundServiceUntilItEnds() {
        engine.registerEventHandler(null);
        answerCaptureScreen(Activity.RESULT_CANCELED, null);
        String call = lastNativeCall();
        assertTrue(call, call.startsWith("deliverMsgFromMainThread 2004 "));
        // The quotes are escaped because the data is a JSON string inside the logged event; a
        // cancelled capture gives type 0 and code -1 and starts no service.
        assertTrue(call, call.contains("\\\"type\\\":0") && call.contains("\\\"code\\\":-1"));
        assertNull(shadowOf(app).getNextStartedService());

        // The end of the refused recording lets a new one start.
        // Android's answer carries the projection's binder.
        Bundle projection = new Bundle();
        projection.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        answerCaptureScreen(Activity.RESULT_OK, new Intent().putExtras(projection));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScreenCaptureService.class.getName(), started.getComponent().getClassName());
        // Creating the service and sending one start command is expected to put it in the
        // foreground with a notification and report type 1.
        ScreenCaptureService service = Robolectric.buildService(ScreenCaptureService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        call = lastNativeCall();
        assertTrue(call, call.startsWith("deliverMsgFromMainThread 2004 ") && call.contains("\\\"type\\\":1"));

        // Turning recording off is expected to report type 0 and stop ScreenCaptureService.
        engine.startScreenRecord(false);
        idle();
        assertTrue(lastNativeCall().contains("\\\"type\\\":0"));
        assertEquals(ScreenCaptureService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
