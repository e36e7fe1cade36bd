/*
 * Process-wide entry point for third-party login and share. A lazily created singleton keeps the
 * application context and the platform most recently resolved by name through MPlatformReflect.
 * doLogin and doShare each replace that current platform and hand the call to it. getPlatformId,
 * getVersion and logout then act on whichever platform is current, and MPlatform's handler reads
 * its callback from it as well. getThirdInfo and doThirdRelation turn the numeric "type" of a
 * parameter map into a platform tag and log in through ThirdInfoManager.
 */
package com.evvenia.gup.sharesdk;

import android.app.Activity;
import android.content.Context;

import com.evvenia.gup.sharesdk.controller.MPlatform;
import com.evvenia.gup.sharesdk.controller.MPlatformReflect;
import com.quadania.mobileappsdk.common.IZTLibBase;
import com.quadania.mobileappsdk.log.GiantSDKLog;
import com.quadania.mobileappsdk.sharesdk.GAShareParams;
import com.quadania.mobileappsdk.sharesdk.GAShareType;

import java.util.Map;

import org.json.JSONObject;

public class MShareSDK {
    private static final String TAG = "GiantSDKSocialBase";
    private static final String CLASSTAG = "MShareSDK";

    private Context mContext;

    private MPlatform mPlatform;

    /**
     * Holder idiom: the instance is created the first time getInstance touches SingletonHolder,
     * and JVM class initialization makes that creation happen once even across threads.
     */
    private static class SingletonHolder {
        private static MShareSDK INSTANCE = new MShareSDK();
    }

    public static MShareSDK getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Stores the context on the singleton, so getContext returns null until this static call has
     * run.
     */
    public static void initSdk(final Context context) {
        GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":" + "initSdk()");
        MShareSDK.getInstance().mContext = context;
        MPlatformReflect.startPlatformHandlThread();
    }

    public void doLogin(Activity context, String platform, MShareSDKCallback mShareSDKCallback) {
        GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":" + "doLogin()");

        // The lookup result is stored before the null check, so an unknown platform name also
        // clears the previously selected platform. After that, getPlatformId returns 0, and
        // mShareSDKCallback is not called on this path.
        mPlatform = MPlatformReflect.getMPlatform(platform);
        if (mPlatform == null) {
            GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":" + "doLogin -- Please configure the platform");
            return;
        }
        mPlatform.doLogin(context, mShareSDKCallback);
    }

    public void doShare(Activity activity, String platform, GAShareParams mShareParams, int shareUnionType) {
        GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":" + "doShare()");

        mPlatform = MPlatformReflect.getMPlatform(platform);
        if (mPlatform == null) {
            GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":" + "doShare -- Please configure the platform");
            return;
        }

        // Clears a callback left on this platform by an earlier call. The share below is also
        // started with a null callback.
        if (mPlatform.getMarsCallback() != null) {
            mPlatform.setMarsCallback(null);
        }

        if (!mPlatform.checkArgs(mShareParams)) {
            GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":" + "doShare -- checkArgs fail, Please checkArgs");
            return;
        }

        // Analytics event "pt.3001" records the action type, platform name and the params' string
        // form before sharing starts. Any exception while building or sending it is only logged,
        // and the share still proceeds.
        try {
            String gameId = IZTLibBase.getUserInfo().get("game_id");
            JSONObject jsonData = new JSONObject();
            jsonData.put("type", shareUnionType);
            jsonData.put("platName", platform);
            jsonData.put("shareParams", mShareParams.toString());
            IZTLibBase.getInstance().onGAEvent(gameId, "pt.3001", jsonData.toString(), 0, true);
        } catch (Exception e) {
            GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":" + "doShare exception " + e.getMessage());
        }
        mPlatform.doShare(activity, mShareParams, shareUnionType, null);
    }

    public int getPlatformId() {
        GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":" + "getPlatformId()");
        // Answers for the platform set by the last doLogin, doShare or setmPlatform. getVersion
        // follows the same rule but returns an empty string instead of 0 when none is set.
        if (mPlatform != null) {
            GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":" + "getPlatformId -- Please configure the platform");
            return mPlatform.getPlatformId();
        } else {
            GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":" + "getPlatformId -- Please specify the platform");
            return 0;
        }
    }

    public String getVersion() {
        GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":" + "getVersion()");
        if (mPlatform != null) {
            GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":" + "getVersion -- Please configure the platform");
            return mPlatform.getVersion();
        } else {
            GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":" + "getVersion -- Please specify the platform");
            return "";
        }
    }

    public Context getContext() {
        return mContext;
    }

    public void logout() {
        GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":" + "logout()");
        if (mPlatform != null) {
            mPlatform.logout();
        } else {
            GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":" + "logout -- Please specify the platform");
        }
    }

    public MPlatform getmPlatform() {
        return mPlatform;
    }

    public void setmPlatform(MPlatform mPlatform) {
        this.mPlatform = mPlatform;
    }

    /**
     * Compares exact strings against the action ids 1, 2, 3, 8 and 10 and the five listed platform
     * names. For example, "8" gives true, "08" or "4" give false, and null gives false because
     * equals is called on the literals.
     */
    public boolean onlySupportUrlVideoShare(String shareActionId) {
        if ("1".equals(shareActionId)
                || "2".equals(shareActionId)
                || "3".equals(shareActionId)
                || "8".equals(shareActionId)
                || "10".equals(shareActionId)
                || "MPlatformWX".equals(shareActionId)
                || "MPlatformWXMoments".equals(shareActionId)
                || "MPlatformQQ".equals(shareActionId)
                || "MPlatformTT".equals(shareActionId)
                || "MPlatformLINE".equals(shareActionId)) {
            return true;
        }
        return false;
    }

    public void setMarsDebug() {
    }

    /**
     * 获取第三方信息
     *
     * @param paramMap
     */
    public void getThirdInfo(final Map<String, String> paramMap) {
        GiantSDKLog.getInstance().d(TAG, CLASSTAG + " -- getThirdInfo");
        try {
            // The login tag is the map's "type" parsed as an integer and mapped by GAShareType, or
            // "MPlatformWX" when the map is null or lacks the key. A non-numeric type throws
            // NumberFormatException, which the outer catch swallows, so no message is sent.
            ThirdInfoManager.getThirdInfo(paramMap != null && paramMap.containsKey("type")
                    ? GAShareType.getLoginTagByActionId(Integer.valueOf(paramMap.get("type"))) : "MPlatformWX", new MShareSDKCallback() {
                @Override
                public void onSuccess(int platformId, String data) {
                    // Each outcome first clears the current platform's callback. On success, the
                    // login data goes to the server query with the same "type" string as login
                    // type, or "3" by default; for example, type "2" gives login_type "2".
                    MShareSDK.getInstance().getmPlatform().onDestroy();
                    GiantSDKLog.getInstance().d(TAG, CLASSTAG + " -- getThirdInfo onSuccess");
                    ThirdInfoManager.getServiceThirdInfo(paramMap != null && paramMap.containsKey("type") ? paramMap.get("type") : "3", data);
                }

                @Override
                public void onError(int platformId, String data) {
                    // Failure and cancel both report errcode -1 with an empty msg object, so a
                    // listener receives identical messages for them.
                    MShareSDK.getInstance().getmPlatform().onDestroy();
                    ThirdInfoManager.sendMsg(-1, null);
                }

                @Override
                public void onCancel(int platformId, String data) {
                    MShareSDK.getInstance().getmPlatform().onDestroy();
                    ThirdInfoManager.sendMsg(-1, null);
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 执行第三方关联
     *
     * @param paramMap
     * @param mShareSDKCallback
     */
    public void doThirdRelation(final Map<String, String> paramMap, MShareSDKCallback mShareSDKCallback) {
        GiantSDKLog.getInstance().d(TAG, CLASSTAG + " -- doThirdRelation");
        try {
            // Unlike getThirdInfo there is no default here: a null map or missing "type" throws,
            // the catch swallows it, and mShareSDKCallback is not called. On success the caller's
            // callback gets the login result directly, with no server query.
            ThirdInfoManager.getThirdInfo(GAShareType.getLoginTagByActionId(Integer.valueOf(paramMap.get("type"))), mShareSDKCallback);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
