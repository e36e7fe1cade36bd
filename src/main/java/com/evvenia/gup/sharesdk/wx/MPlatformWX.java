/*
 * Sends WeChat login and share requests for the chat scene through the shared WeChat base class.
 * Each entry point logs the call, stores the caller's callback, sets the shared action type to
 * this platform's action value, and then hands off to the base's inner login or share. The target
 * scene comes from getShareType, which a subclass can override.
 */
package com.evvenia.gup.sharesdk.wx;

import android.app.Activity;

import com.evvenia.gup.sharesdk.MShareSDKCallback;
import com.evvenia.gup.sharesdk.controller.MPlatform;
import com.quadania.mobileappsdk.log.GiantSDKLog;
import com.quadania.mobileappsdk.sharesdk.GAShareParams;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

/** WeChat: login, and shares to a chat. */
public class MPlatformWX extends BaseWXPlatform {
    private static final String TAG = "GiantSDKWX";
    /**
     * This field is not final, and the moments subclass hides it with its own NAME rather than
     * overriding it, so that subclass also overrides getPlatformName to report its own name.
     */
    public static String NAME = "MPlatformWX";

    /** The action type that this platform's requests report. */
    protected int action = 22;

    @Override
    public void doLogin(Activity activity, MShareSDKCallback callback) {
        GiantSDKLog.getInstance().i(TAG, getPlatformName() + ":doLogin()");
        setMarsCallback(callback);
        // actionType is the static value that WXEntryActivity reads when a share answer arrives,
        // so it has to be set before the request goes out; the last platform to send a request
        // decides it.
        actionType = action;
        loginInner(activity);
    }

    @Override
    public void doShare(Activity activity, GAShareParams params, int type, MShareSDKCallback callback) {
        GiantSDKLog.getInstance().i(TAG, getPlatformName() + ":doShare()");
        setMarsCallback(callback);
        actionType = action;
        shareInner(activity, params, type);
    }

    @Override
    int getShareType() {
        return SendMessageToWX.Req.WXSceneSession;
    }

    @Override
    public int getPlatformId() {
        return 1;
    }

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public MPlatform getPlatformType() {
        return this;
    }
}
