package com.quadania.mobileappsdk.common;

import android.app.Activity;
import android.content.Context;

import com.evvenia.gup.sharesdk.MShareSDK;
import com.evvenia.gup.sharesdk.controller.MPlatform;
import com.evvenia.gup.sharesdk.controller.MPlatformReflect;
import com.quadania.mobileappsdk.datasdk.data.GADCApp;
import com.quadania.mobileappsdk.log.GiantSDKLog;
import com.quadania.mobileappsdk.sharesdk.GAShareParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The base SDK's entry point: it keeps the game's activity and configuration and hands the SDK's
 * messages (82 share result, 81 third-party info) to every listener registered through init.
 */
public class IZTLibBase {
    private static final String TAG = "IZTLibBase";
    private static final String FRAMEWORK_VERSION = "1.0.0";
    private static final IZTLibBase INSTANCE = new IZTLibBase();
    private static final Map<String, String> userInfo = new HashMap<>();

    /** Receives each message on the thread that sends it. */
    public interface ZTListener {
        void onFinished(int what, ZTMessage message);
    }

    private Activity activity;
    private final List<ZTListener> listeners = new CopyOnWriteArrayList<>();
    private int platform;

    public static IZTLibBase getInstance() {
        return INSTANCE;
    }

    /** The game's configuration; game_id comes from the manifest meta-data of that name. */
    public static Map<String, String> getUserInfo() {
        return userInfo;
    }

    /**
     * Sets the SDK up for the game's activity and adds the listener to those that hear each
     * message. The game id and the channel id (the platform) are read from the manifest meta-data
     * game_id and channel_id.
     */
    public void init(Activity activity, ZTListener listener) {
        this.activity = activity;
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
        String gameId = GADCApp.getMetadata(activity, "game_id");
        if (gameId != null) {
            userInfo.put("game_id", gameId);
        }
        String channelId = GADCApp.getMetadata(activity, "channel_id");
        platform = channelId == null ? 0 : Integer.parseInt(channelId);
    }

    /** Shares through the platform whose MId in mars_share_sdk.xml is platformId. */
    public void share(Activity activity, int platformId, GAShareParams params, int type) {
        MPlatform[] platforms = MPlatformReflect.getPlatformList();
        for (int i = 0; platforms != null && i < platforms.length; i++) {
            if (platforms[i].getmPlatformValue().getmId() == platformId) {
                MShareSDK.getInstance().doShare(activity, platforms[i].getPlatformName(), params, type);
                return;
            }
        }
        GiantSDKLog.getInstance().i(TAG, "share -- no platform with id " + platformId);
    }

    /** Records a tracking event of the game in the log. */
    public void onGAEvent(String gameId, String eventId, String data, int level, boolean now) {
        GiantSDKLog.getInstance().i(TAG, "onGAEvent " + eventId + " game " + gameId + " level " + level + ": " + data);
    }

    public void sendMessage(int what, ZTMessage message) {
        for (ZTListener listener : listeners) {
            listener.onFinished(what, message);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity == null ? null : activity.getApplicationContext();
    }

    public int getPlatform() {
        return platform;
    }

    public String getFrameworkVersion() {
        return FRAMEWORK_VERSION;
    }
}
