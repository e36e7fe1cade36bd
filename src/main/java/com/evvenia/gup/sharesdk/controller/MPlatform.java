/*
 * Base class that each third-party login or share platform extends. Subclasses implement login,
 * share, logout and result handling, read their settings by key through MPlatformReflect, and
 * report outcomes by posting messages to a per-instance handler. The handler delivers each outcome
 * to the callback held by MShareSDK's current platform, which is not necessarily the instance that
 * posted it. When there is no callback, it may relay the outcome to another process through a
 * class loaded by reflection. The static marsShareSendMessage clears the callback, logs an
 * analytics event and notifies the host SDK with message id 82.
 */
package com.evvenia.gup.sharesdk.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evvenia.gup.sharesdk.MShareSDK;
import com.evvenia.gup.sharesdk.MShareSDKCallback;
import com.quadania.mobileappsdk.common.IZTLibBase;
import com.quadania.mobileappsdk.common.ZTMessage;
import com.quadania.mobileappsdk.log.GiantSDKLog;
import com.quadania.mobileappsdk.sharesdk.GAShareParams;
import com.quadania.mobileappsdk.sharesdk.GAShareType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * 抽象类，描述了所有第三方需要实现的基本接口
 *
 */
public abstract class MPlatform {
    protected static String TAG = "MPlatform";

    private static final String LOGTAG = "GiantSDKSocialBase";
    private static final String CLASSTAG = "MPlatform";

    /**
     * Setting keys passed to getMarsPlatform and looked up per platform name.
     */
    public static final String MARS_APPID = "MAppID";
    public static final String MARS_APPID_SHARE = "MAppID_Share";
    public static final String MARS_APPSECRET = "MAppSecret";
    public static final String MARS_APPSECRET_SHARE = "MAppSecret_Share";
    public static final String MARS_ID = "MId";
    public static final String MARS_SHOT_SWITCH = "MShotSharingSwitch";
    public static final String MARS_SORTID = "MSortId";
    public static final String MARS_VIDEO_SWITCH = "MVideoSharingSwitch";

    /**
     * Static and shared by every platform instance. The send methods put it in msg.what, so the
     * handler passes it to the callback as the request code, and the two-argument
     * marsShareSendMessage uses it as the action id.
     */
    public static int actionType = -1;
    private static Class<?> mCls;

    MShareSDKCallback mShareSDKCallback;

    public static final int LOGIN_CALLBACK = 1;//登录、分享，统一结果
    public static final int SHARE_CALLBACK = 0;//登录、分享，统一结果

    public static final int USERINFO_CALLBACK = 2;//用户信息回调


    /**
     * Compared with the action read reflectively in MHandler; only this value lets an outcome that
     * has no callback be relayed to the other process.
     */
    public static final int FAVORITE_CALLBACK = 3;//分享成功后，收藏页面回调

    /**
     * Result codes carried in msg.arg1. The handler treats 0 as success, -1 as cancel, and any
     * other value, such as SHARE_ERROR, as an error.
     */
    public static final int SHARE_OK = 0;
    public static final int SHARE_CANCEL = -1;
    public static final int SHARE_ERROR = -4;

    public int mCallbackType;

    /**
     * Handler() without an explicit looper binds to the looper of the thread that constructs the
     * platform, so that thread needs one, and callbacks run on it.
     */
    private MHandler mHandler = new MHandler();
    private MPlatformValue mPlatformValue = new MPlatformValue();

    public static class MHandler extends Handler {
        private MHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            // The send methods put the request code in what, the result code in arg1, and a String
            // or null in obj, so this cast holds for the messages they post.
            int requestCode = msg.what;
            int errorCode = msg.arg1;
            String data = (String) (msg.obj);

            GiantSDKLog.getInstance().i(LOGTAG, CLASSTAG + ":handleMessage()");
            GiantSDKLog.getInstance().d(LOGTAG, CLASSTAG + ":handleMessage -- handler errorCode " + errorCode + ", msg " + msg.toString());

            MShareSDKCallback currentMShareSDKCallback = null;
            try {
                // If no platform is current, the exception is logged, the callback stays null, and
                // the message takes the multi-process branch.
                currentMShareSDKCallback = MShareSDK.getInstance().getmPlatform().getMarsCallback();
            } catch (Exception e) {
                GiantSDKLog.getInstance().i(LOGTAG, CLASSTAG + ":handleMessage exception " + e.getMessage());
            }

            if (currentMShareSDKCallback != null) {
                // A Java switch matches labels regardless of their order, so -1 still reaches the
                // cancel case even though default is listed before it. For example, arg1 -4 with a
                // null obj calls onError(requestCode, "").
                switch (errorCode) {
                    case SHARE_OK:
                        currentMShareSDKCallback.onSuccess(requestCode, data);
                        break;
                    default:
                        if (data == null) {
                            data = "";
                        }
                        currentMShareSDKCallback.onError(requestCode, data);
                        break;
                    case SHARE_CANCEL:
                        Log.i(TAG, "handleMessage: cancel");
                        currentMShareSDKCallback.onCancel(requestCode, "取消");
                        break;
                }
            } else {
                GiantSDKLog.getInstance().i(LOGTAG, CLASSTAG + ":handleMessage mShareSDKCallback null  多进程|" + requestCode);
                //多进程调用
                try {
                    // Stores the class in the static mCls that sendRemoteMessage uses, so
                    // processMessage may only run after this assignment. getField sees public
                    // fields only, and getInt(null) reads a static value.
                    mCls = Class.forName("com.evvenia.gup.aidl.interfaces.MainProAidlInterface");
                    Field field = mCls.getField("mWebActionType");
                    field.setAccessible(true);
                    int action = field.getInt(null);
                    Log.d(TAG, "handleMessage: |action : " + action);
                    if (action == MPlatform.FAVORITE_CALLBACK) {
                        processMessage(errorCode, requestCode, data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void configPlatformValue() {
        // Hands this platform's name to its MPlatformValue, the same object getSortId reads from.
        mPlatformValue.parseValue(getPlatformName());
    }

    /**
     * 获取第三方平台配置值
     * mId = 当前平台第三方后台mId
     * mSortId = 当前平台内置前台显示顺序key
     * <p>
     * MShotSharingSwitch = 图文分享开关
     * MVideoSharingSwitch = 视频分享开关
     * <p>
     * -- 分享参数
     * MAppID = AppID
     * MAppSecret = AppSecret
     *
     * @param name
     * @return
     */
    public String getMarsPlatform(String name) {
        // Looks up a setting under this platform's own name; for example,
        // getMarsPlatform(MARS_APPID) asks MPlatformReflect for getPlatformName() and "MAppID".
        // The two-argument form can read any platform's settings.
        return getMarsPlatform(getPlatformName(), name);
    }

    public String getMarsPlatform(String pPlatformName, String name) {
        return MPlatformReflect.getPlatformData(pPlatformName, name);
    }

    /**
     * 获取该平台的前台排序
     *
     * @return
     */
    public int getSortId() {
        return mPlatformValue.getmSortId();
    }

    public MPlatformValue getmPlatformValue() {
        return mPlatformValue;
    }

    /**
     * 获取平台ID
     *
     * @return
     */
    public abstract int getPlatformId();

    /**
     * 获取平台名称
     *
     * @return
     */
    public abstract String getPlatformName();

    /**
     * 获取平台类型
     *
     * @return
     */
    public abstract MPlatform getPlatformType();

    /**
     * 获取版本号
     *
     * @return
     */
    public abstract String getVersion();

    /**
     * 登录
     *
     * @param activity
     * @param marsCallback
     */
    public abstract void doLogin(Activity activity, MShareSDKCallback marsCallback);

    /**
     * 分享
     *
     * @param activity
     * @param marsParams
     * @param actionId
     * @param marsCallback
     */
    public abstract void doShare(Activity activity, GAShareParams marsParams, int actionId, MShareSDKCallback marsCallback);

    /**
     * 登出
     *
     */
    public abstract void logout();

    /**
     * 登录方法
     *
     * @param args
     */
    public abstract void loginInner(Activity args);

    /**
     * 分享方法
     *
     * @param args
     * @param params
     * @param actionId
     */
    public abstract void shareInner(Activity args, GAShareParams params, int actionId);

    /**
     * 收藏方法
     *
     * @param args
     */
    public abstract void userInner(Object args);

    /**
     * 参数检测
     *
     * @param marsParams
     * @return
     */
    public boolean checkArgs(GAShareParams marsParams) {
        // The default accepts every parameter set. When an override returns false,
        // MShareSDK.doShare stops before the analytics event and the share.
        return true;
    }

    /**
     * 处理有返回结果的方法
     *
     * @param requestCode
     * @param i
     * @param intent
     */
    public abstract void handleResult(int requestCode, int i, Intent intent);

    private static void processMessage(int i, int requestCode, String data) {
        // Applies the handler's mapping to remote action names: 0 sends "CallbackSuccess" with
        // data, -1 sends "CallbackCancel" with "取消", and anything else sends "CallbackError" with
        // data or "".
        switch (i) {
            case SHARE_OK:
                sendRemoteMessage(requestCode, data, "CallbackSuccess");
                break;
            default:
                if (data == null) {
                    data = "";
                }
                sendRemoteMessage(requestCode, data, "CallbackError");
                break;
            case SHARE_CANCEL:
                Log.i(TAG, "handleMessage: cancel");
                sendRemoteMessage(requestCode, "取消", "CallbackCancel");
                break;
        }
    }

    private static void sendRemoteMessage(int requestCode, String data, String action) {
        try {
            // Passes request code, action name and data in that order, which differs from this
            // method's own parameter order. Reflection failures are only printed.
            Method method = mCls.getMethod("setMainAidlData", int.class, String.class, String.class);
            method.setAccessible(true);
            method.invoke(mCls, requestCode, action, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送消息
     */
    public void sendCancelMsg() {
        // Each send method posts a new Message whose what is the static actionType, so the request
        // code seen by the callback is whatever actionType holds at send time.
        Message msg = new Message();
        msg.what = actionType;
        msg.arg1 = MPlatform.SHARE_CANCEL;
        mHandler.sendMessage(msg);
    }

    public void sendErrorMsg(int errCode) {
        Message msg = new Message();
        msg.what = actionType;
        // The handler routes only by arg1, so errCode 0 is delivered as success and -1 as cancel,
        // and a null obj reaches onError as "".
        msg.arg1 = errCode;
        mHandler.sendMessage(msg);
    }

    public void sendErrorMsg(int errCode, String data) {
        Message msg = new Message();
        msg.what = actionType;
        msg.arg1 = errCode;
        msg.obj = data;
        mHandler.sendMessage(msg);
    }

    public void sendSuccessMsg(String data) {
        Message msg = new Message();
        msg.what = actionType;
        msg.arg1 = MPlatform.SHARE_OK;
        msg.obj = data;
        mHandler.sendMessage(msg);
    }

    public void setMarsCallback(MShareSDKCallback mCallback) {
        mShareSDKCallback = mCallback;
    }

    public MShareSDKCallback getMarsCallback() {
        return mShareSDKCallback;
    }

    /**
     * 第三方分享完成后，回调释放
     */
    public void onDestroy() {
        // After this, handler messages find no callback while this platform is current and take
        // the multi-process branch.
        setMarsCallback(null);
    }

    public int getActionType() {
        return actionType;
    }

    public static void marsShareSendMessage(int errCode, int actionId, String msg) {
        // 释放回调
        try {
            // Clears the current platform's callback first. With no current platform, the
            // exception is only logged and the remaining steps still run.
            MPlatform mPlatform = MShareSDK.getInstance().getmPlatform();
            mPlatform.onDestroy();
        } catch (Exception e) {
            GiantSDKLog.getInstance().i(LOGTAG, CLASSTAG + ":marsShareSendMessage exception " + e.getMessage());
        }

        // 后台参数输出
        try {
            // Analytics event "pt.3002" records the result code and message.
            String gameId = IZTLibBase.getUserInfo().get("game_id");
            JSONObject messageJson = new JSONObject();
            messageJson.put("code", errCode);
            messageJson.put("msg", msg);
            IZTLibBase.getInstance().onGAEvent(gameId, "pt.3002", messageJson.toString(), 0, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //通知接入方分享完成
        ZTMessage message = new ZTMessage();
        message.errcode = errCode;
        message.put("type", GAShareType.getShareIdByActionType(actionId));
        message.put("msg", msg);
        IZTLibBase.getInstance().sendMessage(82, message);
    }

    public static void marsShareSendMessage(int errCode, String msg) {
        // Uses the shared static actionType as the action id.
        marsShareSendMessage(errCode, actionType, msg);
    }
}
