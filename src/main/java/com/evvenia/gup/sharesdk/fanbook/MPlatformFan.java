/*
 * Adapts the Fanbook SDK to the share-plugin platform contract. doShare stores the caller's
 * callback, registers the app with FanbookApi and, if the Fanbook app is installed, hands off to
 * shareInner. shareInner sends image and web-page shares and reports every other type as
 * unsupported. The two builders copy desc, inviteCode and guildId from the params' extra map, plus
 * an image chosen by media type, into an SDK media object and send it with sendReq. The SDK
 * callback reports back through marsShareSendMessage with 0 on success or -4 with the SDK message
 * on failure, while login, logout and the remaining share kinds only log or do nothing.
 */
package com.evvenia.gup.sharesdk.fanbook;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.fanbook.sdk.callback.CallBack;
import com.fanbook.sdk.model.media.ImageObject;
import com.fanbook.sdk.model.media.LinkObject;
import com.fanbook.sdk.model.send.SendShare;
import com.fanbook.sdk.openapi.FanbookApi;
import com.evvenia.gup.sharesdk.MShareSDKCallback;
import com.evvenia.gup.sharesdk.controller.MPlatform;
import com.evvenia.gup.sharesdk.handler.BaseShareHandler;
import com.quadania.mobileappsdk.common.ResourceUtil;
import com.quadania.mobileappsdk.log.GiantSDKLog;
import com.quadania.mobileappsdk.sharesdk.GAShareParams;
import com.quadania.mobileappsdk.sharesdk.GAShareType;

public class MPlatformFan extends MPlatform implements BaseShareHandler {

    private static final String TAG = "MPlatformFan";
    private static final String CLASSTAG = "MPlatformFan";
    /**
     * Public and non-final, so reassigning it changes what getPlatformName reports.
     */
    public static String NAME = "MPlatformFan";

    @Override
    public String getVersion() {
        // Returned as-is if the SDK call throws; catching Throwable also covers Errors such as a
        // missing SDK class at runtime.
        String version = "1.0.0";
        try {
            version = FanbookApi.get().getSDKVersion();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return version;
    }

    @Override
    public void handleResult(int requestCode, int resultCode, Intent data) {
        GiantSDKLog.getInstance().i(TAG, "MPlatformFan:handleResult()");
    }

    @Override
    public void logout() {

    }

    @Override
    public void doLogin(Activity activity, MShareSDKCallback callback) {
        GiantSDKLog.getInstance().i(TAG, "MPlatformFan:doLogin()");

    }

    @Override
    public void loginInner(Activity activity) {
        GiantSDKLog.getInstance().i(TAG, "MPlatformFan:loginInner()");
    }

    @Override
    public void userInner(Object param) {
    }

    @Override
    public void doShare(Activity activity, GAShareParams params, int type, MShareSDKCallback callback) {
        GiantSDKLog.getInstance().i(TAG, "MPlatformFan:doShare()");
        // Stored on the base class first so that marsShareSendMessage, called later from
        // shareInner or from the asynchronous SDK callbacks, reaches this caller.
        setMarsCallback(callback);
        // actionType is read statically as MPlatform.actionType in shareInner, so this value is
        // shared across platforms; 24 matches the literal the SDK callbacks below pass.
        actionType = 24;
        mCallbackType = 0;
        try {
            // Registration runs on every share before the install check; any exception here or in
            // shareInner is only logged, so the caller receives no result message.
            FanbookApi.get().registerApp(activity);
            if (FanbookApi.get().isFanbookAppInstalled()) {
                shareInner(activity, params, type);
            } else {
                // In the not-installed case only a toast is shown and nothing is sent to the
                // stored callback.
                Toast.makeText(activity, ResourceUtil.getStringIdForSDKLanguage(activity, "evvenia_shareplugin_string_share_notinstall_fanbook"), Toast.LENGTH_SHORT).show();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            GiantSDKLog.getInstance().i(TAG, "MPlatformFan:doShare exception " + e.getMessage());
        }
    }

    @Override
    public void shareInner(final Activity activity, final GAShareParams params, final int type) {
        GiantSDKLog.getInstance().i(TAG, "MPlatformFan:shareInner()");
        mCallbackType = 0;
        // Only image and web-page types reach the SDK; any other type, including text, audio,
        // video and app whose methods are empty, is answered with -4 at once.
        if (type == GAShareType.GAShareTypeImage) {
            shareImage(activity, params);
        } else if (type == GAShareType.GAShareTypeWebPage) {
            shareWebPage(activity, params);
        }  else {
            marsShareSendMessage(-4, MPlatform.actionType, "渠道不支持此类型分享");
            GiantSDKLog.getInstance().i(TAG, "MPlatformFan:shareInner -- no support share this type");
        }
    }

    @Override
    public int getPlatformId() {
        return 21;
    }

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public MPlatform getPlatformType() {
        // Returns this same instance as its own platform type.
        return MPlatformFan.this;
    }

    @Override
    public void shareText(Activity activity, GAShareParams params) {

    }

    @Override
    public void shareImage(Activity activity, GAShareParams params) {

        ImageObject imageObj = new ImageObject();
        try {
            // Absent extra map or absent keys default to empty strings, so the SDK object never
            // gets null here; for example an extra map holding only desc "hi" yields desc "hi",
            // inviteCode "" and guildId "".
            String desc="";
            String inviteCode="";
            String guildId="";
            if(params.getExtraMap()!=null){
                desc=params.getExtraMap().get("desc")!=null?params.getExtraMap().get("desc").toString():"";
                inviteCode=params.getExtraMap().get("inviteCode")!=null?params.getExtraMap().get("inviteCode").toString():"";
                guildId=params.getExtraMap().get("guildId")!=null?params.getExtraMap().get("guildId").toString():"";
            }
            imageObj.setDesc(desc);
            imageObj.setInviteCode(inviteCode);
            imageObj.setGuildId(guildId);
            // media type 3: network image URL, 2: local image file
            if (params.getObjMediaType() == 3) {
                imageObj.setImage(params.getNetImgUrl());
            } else if (params.getObjMediaType() == 2) {
                // A null file stops the share with -4 before anything is sent, while a file that
                // does not exist falls through and sends without an image.
                if (params.getFile() == null) {
                    marsShareSendMessage(-4, MPlatform.actionType, "图片解析不成功，请检查图片路径");
                    return;
                }
                if (params.getFile().exists()) {
                    imageObj.setImage(params.getFile().getAbsolutePath());
                    GiantSDKLog.getInstance().i(TAG, "MPlatformFan:shareImageText -- path = " + params.getFile().getAbsolutePath());
                }
            }
        } catch (Throwable e) {
            // Exceptions while building the object are swallowed, and the request below is still
            // sent with whatever fields were set.
            e.printStackTrace();
        }
        // The outcome arrives asynchronously via the callback: success reports 0 with a fixed
        // message, failure forwards the SDK's message with -4, both using the literal action code
        // 24 rather than actionType.
        SendShare.Req req = new SendShare.Req(imageObj);
        FanbookApi.get().sendReq(req, new CallBack<String>() {
            @Override
            public void onSuccess(String msg, String data) {
                marsShareSendMessage(0, 24, "fanbook分享成功");
            }

            @Override
            public void onFail(int code, String msg, Object data) {
                GiantSDKLog.getInstance().i(TAG, "MPlatformFan:onFail -- code = " + code + "--msg =" + msg);
                marsShareSendMessage(-4, 24, msg);
            }
        });
    }

    @Override
    public void shareAudio(Activity activity, GAShareParams params) {

    }

    @Override
    public void shareVideo(Activity activity, GAShareParams params) {

    }

    @Override
    public void shareApp(Activity activity, GAShareParams params) {

    }

    @Override
    public void shareWebPage(Activity activity, GAShareParams params) {
        LinkObject linkObj = new LinkObject();
        try {
            String desc="";
            String inviteCode="";
            String guildId="";
            if(params.getExtraMap()!=null){
                 desc=params.getExtraMap().get("desc")!=null?params.getExtraMap().get("desc").toString():"";
                 inviteCode=params.getExtraMap().get("inviteCode")!=null?params.getExtraMap().get("inviteCode").toString():"";
                 guildId=params.getExtraMap().get("guildId")!=null?params.getExtraMap().get("guildId").toString():"";
            }
            linkObj.setDesc(desc);
            linkObj.setInviteCode(inviteCode);
            linkObj.setGuildId(guildId);
            // The params' target URL becomes the shared link, set directly on the field.
            linkObj.link=params.getTargetUrl();
            // media type 3: network image URL, 2: local image file
            if (params.getObjMediaType() == 3) {
                linkObj.setImage(params.getNetImgUrl());
            } else if (params.getObjMediaType() == 2) {
                if (params.getFile().exists()) {
                    linkObj.setImage(params.getFile().getAbsolutePath());
                    GiantSDKLog.getInstance().i(TAG, "MPlatformFan:shareImageText -- path = " + params.getFile().getAbsolutePath());
                }
            }
        } catch (Throwable e) {
            // As in shareImage, build failures are only printed and the request is still sent.
            e.printStackTrace();
        }

        // Same send-and-report pattern as shareImage, with identical success and failure codes.
        SendShare.Req req = new SendShare.Req(linkObj);
        FanbookApi.get().sendReq(req, new CallBack<String>() {
            @Override
            public void onSuccess(String msg, String data) {
                marsShareSendMessage(0, 24, "fanbook分享成功");
            }

            @Override
            public void onFail(int code, String msg, Object data) {
                GiantSDKLog.getInstance().i(TAG, "MPlatformFan:onFail -- code = " + code + "--msg =" + msg);
                marsShareSendMessage(-4, 24, msg);
            }
        });
    }
}
