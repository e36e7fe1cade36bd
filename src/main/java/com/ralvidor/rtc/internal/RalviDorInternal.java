/*
 * Connects an app-level RTC API to platform services and a native engine, all through one static
 * instance. Registration hooks network and screen-record listeners and sets the activity or event
 * handler. Audio calls fetch the system AudioManager and post GVAudioManager work to the main
 * thread, and network changes go to native setters. Permission and screen-record flows keep their
 * progress in static fields. Native events come back as JSON strings through onCallBackEvent,
 * which sends each one either to the registered handler or back to native.
 */
package com.ralvidor.rtc.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.ralvidor.rtc.RalviDorEventHandler;
import com.ralvidor.rtc.PermissionFragment;
import com.ralvidor.rtc.network.NetworkMonitor;
import com.ralvidor.rtc.network.NetworkTypeListener;
import com.ralvidor.rtc.network.model.NetworkType;
import com.ralvidor.rtc.utils.ContextUtils;
import com.ralvidor.rtc.utils.LogUtils;
import com.ralvidor.rtc.voiceengine.BuildInfo;
import com.ralvidor.rtc.voiceengine.GVAudioManager;
import com.ralvidor.screen.ScreenCaptureAssistantActivity;
import com.ralvidor.screen.ScreenRecordListener;
import com.ralvidor.screen.ScreenRecordWrapper;
import com.ralvidor.video.storage.PreferenceStore;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RalviDorInternal {

    /**
     * Eager singleton, so the listener fields below are built once; the mutable static fields are
     * shared by every caller of getInstance.
     */
    private static final RalviDorInternal instance = new RalviDorInternal();
    /**
     * Created and released only inside tasks posted to MainThreadHandler, so the main thread is
     * the only one that reads or writes it.
     */
    private static GVAudioManager audioManager = null;
    private static Activity currentActivity;
    /**
     * Set inside the posted fragment task and cleared by onPermissionsResult; a result that
     * arrives while it is false is ignored.
     */
    private static boolean permissionRequestPending;
    private static boolean speakerphoneOn = false;
    private static PermissionFragment permissionFragment = null;

    private static boolean screenRecording = false;

    private static final String[] audioPermissions = {
            android.Manifest.permission.RECORD_AUDIO
    };

    private RalviDorEventHandler eventHandler = null;

    /**
     * Routing mode passed to GVAudioManager.start; startAudioManager overwrites the default of 3
     * before the manager is created.
     */
    private int audioRoutingMode = 3;
    private AudioManager systemAudioManager = null;
    /**
     * Stays at 15 until startAudioManager reads the real maximum for STREAM_MUSIC, and
     * getStreamVolume divides by it.
     */
    private int maxStreamVolume = 15;
    private boolean scoConnected = false;
    private int savedAudioMode = AudioManager.MODE_NORMAL;
    /**
     * Exact Build model strings for which setAudioMode leaves the system mode unchanged.
     */
    private List<String> audioModeSkipModels = Arrays.asList("vivo NEX A", "V1981A", "WGR-W09", "BAH3-W59");
    private String  deviceModel = BuildInfo.getDeviceModel();

    public static RalviDorInternal getInstance() {
        return instance;
    }

    private final NetworkTypeListener networkTypeListener = new NetworkTypeListener() {
        @Override
        public void onNetworkTypeChanged(NetworkType networkType) {
            try {
                nativeSetNetworkType(networkType.ordinal());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onNetworkDisconnected() {
            try {
                // Disconnection is reported as 0, the same value the first NetworkType constant
                // would send.
                nativeSetNetworkType(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private final ScreenRecordListener screenRecordListener = new ScreenRecordListener() {
        @Override
        public void onRecordStatus(int type, int code, int duration, String path) {
            LogUtils.info(RalviDorInternal.class.getSimpleName(), "onRecordStatus, type:" + type + ",code:" + code + ", duration:" + duration + ",path:" + path);

            JSONObject message = new JSONObject();
            try {
                JSONObject data = new JSONObject();
                data.put("code", code);
                data.put("path", path);
                data.put("duration", duration);
                data.put("type", type);

                message.put("evtType", 2004);
                message.put("statusCode", 200);
                message.put("message", "");
                message.put("index", 0);
                message.put("data", data.toString());

                // Type 0 clears the recording flag so that the next startScreenRecord(true)
                // launches capture again.
                if (type == 0) {
                    screenRecording = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Still runs when a put failed; the message then holds only the fields added before
            // the exception. Type 2004 has no case in onCallBackEvent, so it reaches native code
            // only when no event handler is set.
            RalviDorInternal.this.onCallBackEvent(message.toString());
        }
    };

    /**
     * Uses the application context for PreferenceStore, so this path does not need an activity.
     * Permission prompts still need one set through registerActivity or resetActivity.
     */
    public void registerEventHandler(RalviDorEventHandler handler) {
        NetworkMonitor.registerListener(networkTypeListener);

        ScreenRecordWrapper.getInstance().setRecordListener(screenRecordListener);

        PreferenceStore.init(ContextUtils.getApplicationContext());
        eventHandler = handler;
    }

    /**
     * Only swaps the activity used for permission UI and dialogs; listeners and preferences are
     * left as they are.
     */
    public void resetActivity(Activity activity) {
        currentActivity = activity;
    }

    public void registerActivity(Activity activity) {
        NetworkMonitor.registerListener(networkTypeListener);

        ScreenRecordWrapper.getInstance().setRecordListener(screenRecordListener);

        PreferenceStore.init(activity);
        currentActivity = activity;
    }

    /**
     * Handler bound to the main looper, so each posted task runs on the UI thread in the order it
     * was posted. The stop, loudspeaker and callback tasks depend on that order.
     */
    public static class MainThreadHandler extends Handler {

        private static volatile MainThreadHandler instance;

        public static MainThreadHandler getInstance()
        {
            // Double-checked locking; the volatile field makes a fully built instance visible to
            // threads that skip the lock.
            if (instance == null)
            {
                synchronized (MainThreadHandler.class) {
                    if (instance == null) {
                        instance = new MainThreadHandler();
                    }
                }
            }
            return instance;
        }

        private MainThreadHandler() {
            super(Looper.getMainLooper());
        }
    }

    /**
     * Stops at the first permission that is not granted and returns false at once; any prompt is
     * only queued on the UI thread. Returns true only if every listed permission is granted, and
     * also for an empty array.
     */
    public static boolean checkPermissionsImpl(final Context context, String[] permissions, boolean request, final int request_code) {
        boolean result = true;
        for (String perm : permissions) {
            if (ActivityCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                if (request && currentActivity != null) {
                    // request permission
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Bundle args = new Bundle();
                            // Caller code 1 becomes request code 1101 and any other value becomes
                            // 1102; onPermissionsResult maps these back for native code.
                            args.putInt("RequestCode", request_code == 1 ? 1101 : 1102);
                            args.putStringArray("Permissions", audioPermissions);

                            permissionFragment = new PermissionFragment(currentActivity);
                            permissionFragment.setArguments(args);
                            // commitAllowingStateLoss lets the fragment be added even after the
                            // activity has saved its state.
                            currentActivity.getFragmentManager().beginTransaction().add(permissionFragment, PermissionFragment.class.getCanonicalName()).commitAllowingStateLoss();
                            permissionRequestPending = true;
                        }
                    });
                }
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * For module 1 a prompt is shown only if the audio prompt has never been answered. Example:
     * the flag is true and requestPermission is true, so request = !true && true = false and the
     * check is silent. For other modules the caller's flag is used as given.
     */
    private static boolean checkPermissions(int module, boolean requestPermission) {
        Context context = ContextUtils.getApplicationContext();
        boolean request = false;
        if (module == 1) {
            // do not request again once the audio permission has been asked for
            request = PreferenceStore.getBoolean("GV_AUDIO_PERMISSION_FIRST", false);
        }
        request = !request && requestPermission;
        boolean result = checkPermissionsImpl(context, audioPermissions, request, module);
        // A granted check resets the denial counter that onPermissionsResult uses to decide when
        // to show the settings dialog.
        if (result) {
            PreferenceStore.putInt("GV_AUDIO_PERMISSION", 0);
        }
        return result;
    }

    private static void requestPermissions() {
        if (currentActivity != null) {
            ActivityCompat.requestPermissions(currentActivity, audioPermissions, 1101);
        }
    }

    /**
     * Needs the application context from ContextUtils, since every service lookup here goes
     * through it.
     */
    public void startAudioManager(int mode) {
        audioRoutingMode = mode;

        systemAudioManager = (AudioManager) ContextUtils.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (systemAudioManager != null) {
            maxStreamVolume = systemAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }

        // Without Bluetooth permission neither the media-stream flag nor scoConnected is changed.
        // With it, every branch tells native code to use the media stream, and only a connected
        // headset sets scoConnected and saves the current mode.
        if (ContextUtils.checkBluetoothPermission()) {
            BluetoothAdapter bt_adapter = BluetoothAdapter.getDefaultAdapter();
            if (bt_adapter != null) {
                int state = bt_adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    getInstance().setAndroidMediaStream(true);
                    scoConnected = true;
                    if (systemAudioManager != null) {
                        // This mode is saved while the headset is connected, and setAudioMode then
                        // uses it in place of any requested mode.
                        savedAudioMode = systemAudioManager.getMode();
                        LogUtils.debug(RalviDorInternal.class.getSimpleName(), "sco_mode:" + savedAudioMode);
                    }
                } else {
                    getInstance().setAndroidMediaStream(true);
                    scoConnected = false;
                }
            } else {
                getInstance().setAndroidMediaStream(true);
                scoConnected = false;
            }
        }

        MainThreadHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Skipped if a manager already exists, so repeated starts keep the first manager
                // and its routing mode. audioRoutingMode is read when the task runs, so a later
                // start that posts before then changes the mode used.
                if (audioManager == null) {
                    audioManager = GVAudioManager.create(ContextUtils.getApplicationContext());
                    audioManager.start(new GVAudioManager.AudioManagerEvents() {
                        @Override
                        public void onAudioDeviceChanged(GVAudioManager.AudioDevice device, Set<GVAudioManager.AudioDevice> availableDevices) {
                        }
                    }, audioRoutingMode);
                }
            }
        });

        NetworkMonitor.register(ContextUtils.getApplicationContext());
    }

    /**
     * The stop is posted, so it runs after any creation task already in the queue; network
     * monitoring stops at once on the calling thread.
     */
    public void stopAudioManager() {
        MainThreadHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (audioManager != null) {
                    audioManager.stop();
                    audioManager = null;
                }
            }
        });

        NetworkMonitor.unregister(ContextUtils.getApplicationContext());
        NetworkMonitor.release();
    }

    public int getStreamVolume() {
        // Converts the music-stream volume to a percentage with integer division. Example: max 15
        // and volume 7 give 700 / 15 = 46. Without a system manager the result is 100.
        if (systemAudioManager != null && maxStreamVolume > 0) {
            int volume = systemAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            LogUtils.debug(RalviDorInternal.class.getSimpleName(), "getStreamVolume, max:" + maxStreamVolume + ", volume:" + volume);
            return volume * 100 / maxStreamVolume;
        }
        return 100;
    }

    public void setAudioMode(int mode) {
        if (deviceModel != null && audioModeSkipModels.contains(deviceModel)) {
            return;
        }
        // On the first call this only fetches the service and returns with the mode unchanged;
        // later calls can set it.
        if (systemAudioManager == null) {
            systemAudioManager = (AudioManager) ContextUtils.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            LogUtils.error(RalviDorInternal.class.getSimpleName(), "Set audio Manager failed, Don't change audio routing");
            return;
        }

        if (scoConnected) {
            mode = savedAudioMode;
        }

        int oldMode = systemAudioManager.getMode();
        LogUtils.debug(RalviDorInternal.class.getSimpleName(), "setAudioMode, oldMode:" + oldMode + ", newMode:" + mode);
        // Compares the raw request. -2 never equals a real mode, so it always reaches setMode as
        // MODE_IN_COMMUNICATION.
        if (mode == oldMode) {
            return;
        }

        if (mode != -2) {
            systemAudioManager.setMode(mode);
        } else {
            systemAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    public int getAudioMode() {
        if (systemAudioManager == null) {
            systemAudioManager = (AudioManager) ContextUtils.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            LogUtils.error(RalviDorInternal.class.getSimpleName(), "Get audio Manager failed, Don't change audio routing");
            // Returns -2, the same value setAudioMode and enableLoudspeaker read as
            // MODE_IN_COMMUNICATION.
            return -2;
        }

        return systemAudioManager.getMode();
    }

    public boolean enableLoudspeaker(boolean enable, int mode) {
        if (systemAudioManager == null) {
            systemAudioManager = (AudioManager) ContextUtils.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            LogUtils.error(RalviDorInternal.class.getSimpleName(), "Get audio Manager failed, Don't change audio routing");
            return false;
        }

        // Unlike setAudioMode, this ignores the device skip list and the SCO saved mode, and
        // always sets the mode.
        if (mode != -2) {
            systemAudioManager.setMode(mode);
        } else {
            systemAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        LogUtils.debug(RalviDorInternal.class.getSimpleName(), "enableLoudspeaker:" + mode);

        speakerphoneOn = enable;
        if (audioManager != null) {
            MainThreadHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    // A stop posted before this task has already released the manager.
                    if (audioManager == null) {
                        return;
                    }
                    Set<GVAudioManager.AudioDevice> audioDevices = audioManager.getAudioDevices();
                    if (audioDevices.contains(GVAudioManager.AudioDevice.WIRED_HEADSET) ||
                            audioDevices.contains(GVAudioManager.AudioDevice.BLUETOOTH)) {
                        speakerphoneOn = false;
                        if (audioDevices.contains(GVAudioManager.AudioDevice.BLUETOOTH)) {
                            audioManager.selectAudioDevice(GVAudioManager.AudioDevice.BLUETOOTH);
                        }
                    }

                    // Picks between speaker and earpiece only when those two are the only devices
                    // available, as with no headset attached.
                    if (audioDevices.size() == 2 && audioDevices.contains(GVAudioManager.AudioDevice.EARPIECE) && audioDevices.contains(GVAudioManager.AudioDevice.SPEAKER_PHONE)) {
                        if (speakerphoneOn) {
                            audioManager.selectAudioDevice(GVAudioManager.AudioDevice.SPEAKER_PHONE);
                        } else {
                            audioManager.selectAudioDevice(GVAudioManager.AudioDevice.EARPIECE);
                        }
                    }
                }
            });
        }
        systemAudioManager.setSpeakerphoneOn(speakerphoneOn);
        return true;
    }

    public void onCallBackEvent(final String message) {

        // Parses and dispatches on the main thread, so handler callbacks never run on the native
        // caller's thread.
        MainThreadHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                CallbackEventParser parser = new CallbackEventParser();
                try {
                    // When parsing throws, dispatch still goes ahead with whatever the parser
                    // holds.
                    parser.parse(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (eventHandler != null) {
                    switch (parser.getEventType()) {
                        case 1006:
                            eventHandler.onJoinRoomSuccess(parser.getRoomName(), parser.getMemberId());
                            break;
                        case 1007:
                            eventHandler.onJoinRoomFailed(parser.getCode());
                            break;
                        case 1011:
                            eventHandler.onChangeRoom(true);
                            break;
                        case 1012:
                            eventHandler.onChangeRoom(false);
                            break;
                        case 1008:
                            eventHandler.onLeaveRoom(parser.getCode());
                            break;
                        case 1001:
                            if (eventHandler != null) {
                                eventHandler.onError(parser.getCode());
                            }
                            break;
                        case 1002:
                            if (eventHandler != null) {
                                eventHandler.onWarning(parser.getCode());
                            }
                            break;
                        case 1009:
                            eventHandler.onAudioVolumeIndication(parser.getVolumeInfo());
                            break;
                        case 1010:
                            eventHandler.onMusicStop(true, parser.getMusicInfo());
                            break;
                        case 1013:
                            eventHandler.onEnableMic(parser.getCode());
                            break;
                        case 1014:
                            eventHandler.onDisableMic(true);
                            break;
                        case 1015:
                            eventHandler.onChangeRoomAudioType(parser.getCode(), parser.getAudioType());
                            break;
                        case 1016:
                            eventHandler.onChangeRoomQuality(parser.getQualityLevel(), parser.getQualityScore(), parser.getQualityDetail());
                            break;
                    }
                } else {
                    // With no handler registered, every event, known or not, goes back to native
                    // code as the raw JSON string.
                    instance.deliverMsgFromMainThread(parser.getEventType(), message);
                }
            }
        });
    }

    public void enableEchoCancellation(boolean force, boolean is_open_sco) {
        // 是否打开sco
        scoConnected = is_open_sco;
        LogUtils.debug(RalviDorInternal.class.getSimpleName(), "enableEchoCancellation, is_open_sco:" + scoConnected);
        nativeSetEchoCancellation(force);
    }

    public void setAndroidMediaStream(boolean is_open_sco) {
        nativeSetAndroidMediaStream(is_open_sco);
    }

    public void setStreamVolume() {
        // Sends the 0–100 percentage from getStreamVolume, not the raw stream index.
        int volume = getStreamVolume();
        nativeSetStreamVolume(volume);
    }

    public native void deliverMsgFromMainThread(int evt_type, String message);

    /**
     * Checks a single permission with the given context, without going through
     * checkPermissionsImpl.
     */
    private boolean isPermissionGranted(Context context, String permission){
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Needs a non-null currentActivity for the builder; the positive button opens the app's
     * settings through PermissionSettingsHelper.
     */
    private void showPermissionDialog(String title, String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(currentActivity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setNegativeButton("取消", null);
        dialog.setPositiveButton("开启", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionSettingsHelper.getInstance().openSettings(currentActivity);
            }
        });
        dialog.show();
    }

    public void onPermissionsResult(final boolean granted, final int request_code) {
        if (permissionRequestPending) {
            permissionRequestPending = false;
            if (currentActivity != null && permissionFragment != null) {
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Removes the prompt fragment on the UI thread, where checkPermissionsImpl
                        // added it.
                        currentActivity.getFragmentManager().beginTransaction().remove(permissionFragment).commit();
                        permissionFragment = null;
                    }
                });
            }

            if (request_code == 1101) {
                // remember that the audio permission has been asked for
                PreferenceStore.putBoolean("GV_AUDIO_PERMISSION_FIRST", true);
            }

            if (granted) {
                PreferenceStore.putInt("GV_AUDIO_PERMISSION", 0);
            } else {
                // Counts denials in a row. The dialog first appears on the third denial (stored
                // count 2 > 1), and a grant resets the count to 0.
                int count = PreferenceStore.getInt("GV_AUDIO_PERMISSION", 0);
                if (count > 1) {
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPermissionDialog("麦克风权限", "需要使用麦克风才能和其他人进行音频通话");
                        }
                    });
                }
                PreferenceStore.putInt("GV_AUDIO_PERMISSION", count + 1);
            }

            // Reports the live permission state instead of the granted argument, and maps 1102
            // back to 1 and anything else to 0.
            boolean bGranted = isPermissionGranted(ContextUtils.getApplicationContext(), android.Manifest.permission.RECORD_AUDIO);
            nativePermissionsResult(bGranted, request_code == 1102 ? 1 : 0);
        }
    }

    public boolean startScreenRecord(boolean start) {
        // Launches the capture activity only when not already recording; FLAG_ACTIVITY_NEW_TASK is
        // needed to start an activity from the application context.
        if (start && !screenRecording) {
            MainThreadHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    Intent captureIntent = new Intent(ContextUtils.getApplicationContext(), ScreenCaptureAssistantActivity.class);
                    captureIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ContextUtils.getApplicationContext().startActivity(captureIntent);
                }
            });
        }

        if (!start) {
            ScreenRecordWrapper.getInstance().stop();
        }

        // Set on every call, so the flag becomes true before capture has actually begun. The
        // listener clears it when a status of type 0 arrives.
        screenRecording = start;
        return true;
    }

    public boolean pauseScreenRecord(boolean pause) {
        // Sends the pause or resume straight to the wrapper without checking the recording flag.
        if (pause) {
            ScreenRecordWrapper.getInstance().pause();
        } else {
            ScreenRecordWrapper.getInstance().resume();
        }
        return true;
    }

    /**
     * Passes the audio setting to the wrapper and always returns true.
     */
    public boolean resetScreenAudioRecord(boolean open) {
        ScreenRecordWrapper.getInstance().setAudioRecordEnabled(open);
        return true;
    }

    public void setScreenEncoderParam(int width, int height, int fps, int bitrate, int crf) {
        ScreenRecordWrapper.getInstance().setEncoderParam(width, height, fps, bitrate, crf);
    }

    /**
     * Releases the wrapper but leaves the recording flag and the listener registration unchanged.
     */
    public void releaseScreenRecorder() {
        ScreenRecordWrapper.getInstance().release();
    }

    public void onRecordDataCb(int width, byte[] rgba_data) {
    }

    /**
     * Implemented in native code; the instance methods above call these with values already
     * converted, such as ordinals, percentages and the 0/1 request code.
     */
    private native int nativeSetNetworkType(int network_type);
    private native void nativeSetEchoCancellation(boolean enable);
    private native void nativeSetAndroidMediaStream(boolean enable);
    private native int nativeSetStreamVolume(int volume);
    private native void nativePermissionsResult(boolean granted, int request_code);
}
