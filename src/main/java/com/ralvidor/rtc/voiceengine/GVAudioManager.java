package com.ralvidor.rtc.voiceengine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

/**
 * Audio routing for voice chat on Android's AudioManager: start saves the device's audio state and
 * sets the call mode, routes to the best device present (Bluetooth, wired headset, then the
 * speaker), and follows headset plugs; stop puts the saved state back. Used on the main thread.
 */
public class GVAudioManager {
    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE
    }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    private AudioManagerEvents events;
    private AudioDevice selectedDevice = AudioDevice.NONE;
    private int savedMode;
    private boolean savedSpeakerphoneOn;
    private boolean started;

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            selectAudioDevice(defaultDevice());
        }
    };

    private GVAudioManager(Context context) {
        this.context = context.getApplicationContext();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static GVAudioManager create(Context context) {
        return new GVAudioManager(context);
    }

    public void start(AudioManagerEvents audioManagerEvents, int mode) {
        if (started) {
            return;
        }
        started = true;
        events = audioManagerEvents;
        savedMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        audioManager.setMode(mode);
        context.registerReceiver(headsetReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
        selectAudioDevice(defaultDevice());
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        context.unregisterReceiver(headsetReceiver);
        if (selectedDevice == AudioDevice.BLUETOOTH) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMode(savedMode);
        selectedDevice = AudioDevice.NONE;
        events = null;
    }

    public Set<AudioDevice> getAudioDevices() {
        Set<AudioDevice> devices = new HashSet<>();
        devices.add(AudioDevice.SPEAKER_PHONE);
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            devices.add(AudioDevice.EARPIECE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before Android 6.0 the audio manager lists no devices: ask for a headset directly.
            if (audioManager.isWiredHeadsetOn()) {
                devices.add(AudioDevice.WIRED_HEADSET);
            }
            BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
            if (bluetooth != null && bluetooth.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
                devices.add(AudioDevice.BLUETOOTH);
            }
        } else {
            for (AudioDeviceInfo info : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                switch (info.getType()) {
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                    case AudioDeviceInfo.TYPE_USB_HEADSET:
                        devices.add(AudioDevice.WIRED_HEADSET);
                        break;
                    case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                        devices.add(AudioDevice.BLUETOOTH);
                        break;
                    default:
                        break;
                }
            }
        }
        if (devices.contains(AudioDevice.WIRED_HEADSET)) {
            devices.remove(AudioDevice.EARPIECE);
        }
        return devices;
    }

    private AudioDevice defaultDevice() {
        Set<AudioDevice> devices = getAudioDevices();
        if (devices.contains(AudioDevice.BLUETOOTH)) {
            return AudioDevice.BLUETOOTH;
        }
        if (devices.contains(AudioDevice.WIRED_HEADSET)) {
            return AudioDevice.WIRED_HEADSET;
        }
        return AudioDevice.SPEAKER_PHONE;
    }

    public void selectAudioDevice(AudioDevice device) {
        Set<AudioDevice> devices = getAudioDevices();
        if (!devices.contains(device)) {
            return;
        }
        if (device == AudioDevice.BLUETOOTH) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else if (selectedDevice == AudioDevice.BLUETOOTH) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        selectedDevice = device;
        if (events != null) {
            events.onAudioDeviceChanged(device, devices);
        }
    }
}
