/*
 * Logs in with WeChat and shares content to it through the WeChat OpenSDK. A login or share call
 * first creates and registers an IWXAPI into the shared api field and stores the activity; that
 * field and activity are overwritten by every such call, and the image, version and URI helpers
 * read them, so one of those calls must come first. Sharing is dispatched by GAShareType. Text is
 * sent at once. Image, web page, audio and video messages are built on a CPU background task and
 * then sent on the UI thread, while the mini program is sent straight from the background task.
 * Subclasses choose the target scene through getShareType, and onDestroy detaches whatever api was
 * registered last.
 */
package com.evvenia.gup.sharesdk.wx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.evvenia.gup.sharesdk.controller.MPlatform;
import com.evvenia.gup.sharesdk.handler.BaseShareHandler;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.quadania.mobileappsdk.common.ResourceUtil;
import com.quadania.mobileappsdk.log.GiantSDKLog;
import com.quadania.mobileappsdk.sharesdk.GAShareParams;
import com.quadania.mobileappsdk.sharesdk.GAShareType;
import com.quadania.mobileappsdk.utils.FileUtils;
import com.quadania.mobileappsdk.utils.ThreadUtils;

import java.io.File;

public abstract class BaseWXPlatform extends MPlatform implements BaseShareHandler {

    private static final String TAG = "GiantSDKWX";
    private static final String CLASSTAG = "BaseWXPlatform";
    /**
     * Set by loginInner and shareInner; getFileUri reads its package name to build the
     * FileProvider authority, so it must have been set before an image is shared.
     */
    private Activity activity;
    /**
     * Replaced on every login or share call. It uses a different app id for each: "MAppID" for
     * login and "MAppID_Share" for sharing. Every sendReq and checkVersionValid call reads it.
     */
    private IWXAPI api;
    /**
     * 10485760 is 10 * 1024 * 1024 bytes. buildWXImageObject passes it to WXUtils.buildThumbData
     * together with the 600 by 800 size when an image is sent as in-memory data rather than as a
     * file.
     */
    private static final int IMAGE_MAX = 10485760;
    private static final int IMAGE_WIDTH = 600;
    private static final int IMAGE_HEIGHT = 800;

    @Override
    public void handleResult(int requestCode, int resultCode, Intent data) {
        String methodInfo = CLASSTAG + ":handleResult()";
        GiantSDKLog.getInstance().i(TAG, methodInfo);
    }

    @Override
    public void loginInner(Activity activity) {
        String methodInfo = CLASSTAG + ":loginInner()";
        GiantSDKLog.getInstance().i(TAG, methodInfo);
        this.activity = activity;
        // In this class mCallbackType is 1 for login, 0 for share and 2 for userInner, set before
        // any request leaves.
        mCallbackType = 1;
        api = WXAPIFactory.createWXAPI(activity, getMarsPlatform("MAppID")); //sendReq前，需要调用WXAPIFactory的registerApp方法，将您的应用注册到微信。
        api.registerApp(getMarsPlatform("MAppID"));

        // When WeChat is missing, WXQrcodeUtils.getTicket is handed the login app id and the
        // method returns before any auth request is built.
        if (api != null && !api.isWXAppInstalled()) {
            WXQrcodeUtils.getTicket(activity, getMarsPlatform("MAppID"));
            return;
        }

        SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo asks for access to the user's profile. WeChat returns state unchanged in
        // its auth response, so the fixed value lets that response be matched to this request.
        req.scope = "snsapi_userinfo";
        req.state = "marssdk_wx_login";

        // A false result is only logged; no failure callback is sent to the caller.
        boolean result = api.sendReq(req);
        if (!result) {
            methodInfo = CLASSTAG + ":loginInner -- Wx login sendReq fail ";
            GiantSDKLog.getInstance().i(TAG, methodInfo);
        }
    }

    @Override
    public void logout() {
        // Nothing is cleared here despite the message; the method only logs.
        String methodInfo = CLASSTAG + ":logout -- logout,wx cache clear success";
        GiantSDKLog.getInstance().i(TAG, methodInfo);
    }

    @Override
    public void shareInner(final Activity activity, GAShareParams shareParams, int type) {
        // If creation or registration throws, the exception is logged and api keeps whatever value
        // it had before, which is null if no earlier call set it.
        try {
            this.activity = activity;
            api = WXAPIFactory.createWXAPI(activity, getMarsPlatform("MAppID_Share")); //sendReq前，需要调用WXAPIFactory的registerApp方法，将您的应用注册到微信。
            api.registerApp(getMarsPlatform("MAppID_Share"));
        } catch (Exception e) {
            GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":shareInner exception Wx shareInner createWXAPI registerApp Exception " + e.getMessage());
        }
        mCallbackType = 0;

        // Stops with a localized "not installed" toast and sends no share callback.
        if (api != null && !api.isWXAppInstalled()) {
            Toast.makeText(activity, ResourceUtil.getStringIdForSDKLanguage(activity, "evvenia_shareplugin_string_share_notinstall_wx"), Toast.LENGTH_SHORT).show();
            return;
        }
        // Five types are handled. shareAudio has no branch here, so it runs only when called
        // directly.
        if (type == GAShareType.GAShareTypeText) {
            shareText(activity, shareParams);
        } else if (type == GAShareType.GAShareTypeImage) {
            shareImage(activity, shareParams);
        } else if (type == GAShareType.GAShareTypeWebPage) {
            shareWebPage(activity, shareParams);
        } else if (type == GAShareType.GAShareTypeVideo) {
            shareVideo(activity, shareParams);
        } else if (type == GAShareType.GAShareTypeMiniProgram) {
            shareApp(activity, shareParams);
        } else {
            // Code -4 goes back with the current actionType. The message says the channel does not
            // support this type of share.
            marsShareSendMessage(-4, actionType, "渠道不支持此类型分享");
            GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":shareInner no support share this type");
        }
    }

    @Override
    public void userInner(Object objContext) {
        mCallbackType = 2;
    }

    /**
     * Builds a transaction id by appending the current millisecond time to the type. For example,
     * "text" at time 123 gives "text123", and a null type gives just "123". WeChat echoes it back
     * in its response.
     */
    private static String buildTransaction(final String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * 分享文本
     *
     * @param params
     */
    @Override
    public void shareText(final Activity activity, final GAShareParams params) {
        // Both title and text are required, but only the text is put into the message, as the text
        // object and as the description.
        if (TextUtils.isEmpty(params.getTitle()) || TextUtils.isEmpty(params.getText())) {
            GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":shareText WeChat text sharing title or description can not be empty");
            marsShareSendMessage(-4, actionType, "targetUrl、title不能为空");
            return;
        }

        WXTextObject textObj = new WXTextObject();
        textObj.text = params.getText();

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = params.getText();

        // If the message fails validation, the method returns silently with no callback.
        if (!WXUtils.checkMsgArgs(msg)) {
            return;
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.message = msg;
        // The scene comes from the subclass, so one class serves each WeChat destination.
        req.scene = getShareType();
        api.sendReq(req);
    }

    /**
     * 分享图片
     *
     * @param activity
     * @param params
     */
    @Override
    public void shareImage(final Activity activity, final GAShareParams params) {
        // The image is read and encoded off the UI thread because buildWXImageObject may copy a
        // file or scale bitmap data.
        ThreadUtils.executeByCpu(new ThreadUtils.SimpleTask<String>() {
            @Override
            public String doInBackground() {
                // A media type of -1 means no image was supplied. buildWXImageObject treats 2 as a
                // file and any other value as data to encode.
                if (params.getObjMediaType() == -1) {
                    GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":shareImage WeChat image sharing pictures can not be empty");
                    marsShareSendMessage(-4, actionType, "image不能为空");
                    return null;
                }

                WXMediaMessage msg = new WXMediaMessage();

                if (!TextUtils.isEmpty(params.getTitle())) {
                    msg.title = params.getTitle();
                }

                if (!TextUtils.isEmpty(params.getText())) {
                    msg.description = params.getText();
                }

                WXImageObject imageObject = buildWXImageObject(params, activity.getApplicationContext());

                // If the image object fails its check, mediaObject stays unset and checkMsgArgs
                // then decides whether the share goes ahead.
                if (WXUtils.checkImageArgs(imageObject)) {
                    msg.mediaObject = imageObject;
                }

                // 设置缩略图
                msg.thumbData = WXUtils.buildThumbData(params);
                if (!WXUtils.checkMsgArgs(msg)) {
                    GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":shareImage checkMsgArgs null");
                    return null;
                }
                // Only the sendReq call is posted to the UI thread; everything before it has
                // already run in the background.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = buildTransaction("img");
                        req.message = msg;
                        req.scene = getShareType();
                        api.sendReq(req);
                    }
                });

                return "ok";
            }

            @Override
            public void onSuccess(String result) {
                cancel();
                GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":shareImage success");
            }
        });
    }

    /**
     * 分享网页
     *
     * @param activity
     * @param params
     */
    @Override
    public void shareWebPage(final Activity activity, final GAShareParams params) {
        ThreadUtils.executeByCpu(new ThreadUtils.SimpleTask<Void>() {
            @Override
            public Void doInBackground() {
                // An empty target URL ends the share with a -4 callback.
                if (TextUtils.isEmpty(params.getTargetUrl())) {
                    GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":shareWebPage WeChat image sharing pictures can not be empty");
                    marsShareSendMessage(-4, actionType, "targetUrl不能为空");
                    return null;
                }
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = params.getTargetUrl();
                final WXMediaMessage msg = new WXMediaMessage(webpage);
                if(!TextUtils.isEmpty(params.getTitle())) {
                    msg.title = params.getTitle();
                }else {
                    // The title is set to an empty string rather than left null when none is
                    // given.
                    msg.title = "";
                }

                if (!TextUtils.isEmpty(params.getText())) {
                    msg.description = params.getText();
                }

                // 设置缩略图
                msg.thumbData = WXUtils.buildThumbData(params);
                if (!WXUtils.checkMsgArgs(msg)) {
                    GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":shareWebPage checkMsgArgs null");
                    return null;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = buildTransaction("webpage");
                        req.message = msg;
                        req.scene = getShareType();
                        api.sendReq(req);
                    }
                });
                return null;
            }

            @Override
            public void onSuccess(Void result) {
                cancel();
                GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":shareWebPage success");
            }
        });
    }

    /**
     * 分享音乐
     *
     * @param activity
     * @param params
     */
    @Override
    public void shareAudio(final Activity activity, final GAShareParams params) {
        ThreadUtils.executeByCpu(new ThreadUtils.SimpleTask<Void>() {
            @Override
            public Void doInBackground() {
                // Unlike the web page share, an empty URL here returns with only a log line and no
                // callback.
                if (TextUtils.isEmpty(params.getTargetUrl())) {
                    GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":shareAudio WeChat audio sharing url can not be empty");
                    return null;
                }
                WXMusicObject wxMusicObject = new WXMusicObject();
                wxMusicObject.musicUrl = params.getTargetUrl();

                WXMediaMessage msg = new WXMediaMessage(wxMusicObject);
                msg.mediaObject = wxMusicObject;

                if (!TextUtils.isEmpty(params.getTitle())) {
                    msg.title = params.getTitle();
                }

                if (!TextUtils.isEmpty(params.getText())) {
                    msg.description = params.getText();
                }

                // 设置缩略图
                msg.thumbData = WXUtils.buildThumbData(params);
                if (!WXUtils.checkMsgArgs(msg)) {
                    GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":shareAudio checkMsgArgs null");
                    return null;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = buildTransaction("music");
                        req.message = msg;
                        req.scene = getShareType();
                        api.sendReq(req);
                    }
                });
                return null;
            }

            @Override
            public void onSuccess(Void result) {
                cancel();
                GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":shareAudio success");
            }
        });
    }

    /**
     * 分享视频
     *
     * @param activity
     * @param params
     */
    @Override
    public void shareVideo(final Activity activity, final GAShareParams params) {
        ThreadUtils.executeByCpu(new ThreadUtils.SimpleTask<Void>() {
            @Override
            public Void doInBackground() {
                // The video URL must be non-empty and match Patterns.WEB_URL. For example,
                // "example.com/v.mp4" matches, while "not a url" fails and returns with only a log
                // line.
                if (TextUtils.isEmpty(params.getVideoUrl())) {
                    GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":shareVideo WeChat video sharing url can not be empty");
                    return null;
                }

                if (!Patterns.WEB_URL.matcher(params.getVideoUrl()).matches()) {
                    GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":shareVideo WeChat video sharing url isn't legal");
                    return null;
                }

                WXVideoObject wxVideoObject = new WXVideoObject();
                wxVideoObject.videoUrl = params.getVideoUrl();

                WXMediaMessage msg = new WXMediaMessage(wxVideoObject);
                if (!TextUtils.isEmpty(params.getTitle())) {
                    msg.title = params.getTitle();
                }

                if (!TextUtils.isEmpty(params.getText())) {
                    msg.description = params.getText();
                }

                // 设置缩略图
                msg.thumbData = WXUtils.buildThumbData(params);
                if (!WXUtils.checkMsgArgs(msg)) {
                    GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":shareVideo checkMsgArgs null");
                    return null;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = buildTransaction("video");
                        req.message = msg;
                        req.scene = getShareType();
                        api.sendReq(req);
                    }
                });
                return null;
            }

            @Override
            public void onSuccess(Void result) {
                cancel();
                GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":shareVideo success");
            }
        });
    }

    @Override
    public void shareApp(final Activity activity, final GAShareParams params) {
        ThreadUtils.executeByCpu(new ThreadUtils.SimpleTask<Void>() {
            @Override
            public Void doInBackground() {
                // Requires the extra map entry "userName" and a target URL; "path" and "type" are
                // optional.
                if (TextUtils.isEmpty(params.getExtraMap().get("userName")) || TextUtils.isEmpty(params.getTargetUrl())) {
                    GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":shareApp WeChat mini app sharing mini_app_id or mini_app_path and mini_app_webpage can not be empty");
                    return null;
                }

                WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();

                if (!TextUtils.isEmpty(params.getTargetUrl())) {
                    miniProgramObj.webpageUrl = params.getTargetUrl();
                }

                miniProgramObj.userName = params.getExtraMap().get("userName"); // 小程序原始id
                miniProgramObj.path = params.getExtraMap().get("path");  // 小程序页面路径

                // "type" is parsed with Integer.valueOf, so a non-numeric value throws
                // NumberFormatException inside the background task and nothing is sent.
                if (params.getExtraMap().get("type") != null) {
                    miniProgramObj.miniprogramType = Integer.valueOf(params.getExtraMap().get("type"));// 微信小程序版本类型
                }

                WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
                if (!TextUtils.isEmpty(params.getTitle())) {
                    msg.title = params.getTitle();
                }

                if (!TextUtils.isEmpty(params.getText())) {
                    msg.description = params.getText();
                }

                // 设置缩略图
                msg.thumbData = WXUtils.buildThumbData(params);
                if (!WXUtils.checkMsgArgs(msg)) {
                    GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":shareApp checkMsgArgs null");
                    return null;
                }
                // This request is sent from the background thread itself, and its scene is always
                // the chat session, whatever getShareType returns.
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("miniProgram");
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneSession;
                api.sendReq(req);
                return null;
            }

            @Override
            public void onSuccess(Void result) {
                cancel();
                GiantSDKLog.getInstance().i(TAG, CLASSTAG + ":shareApp success");
            }
        });
    }

    /**
     * With a null params, returns an empty image object. With media type 2, the image goes as a
     * path. It becomes a FileProvider content URI of a private copy when WeChat reports a support
     * level of at least 0x27000D00 and Android is N or later. Otherwise it is the raw file path.
     * Any other media type is encoded into imageData with the 10 MB limit and 600 by 800 size.
     */
    protected WXImageObject buildWXImageObject(final GAShareParams params, Context context) {
        WXImageObject imageObject = new WXImageObject();
        if (null == params) {
            return imageObject;
        }
        if (params.getObjMediaType() == 2) {

            if (checkVersionValid(context) && checkAndroidNotBelowN()) {
                try {
                    File parentFileDir = context.getExternalFilesDir("shareData");
                    // The timestamped name gives each share its own copy under the app's external
                    // "shareData" directory.
                    File MFile = new File(parentFileDir, "/convertWX" + System.currentTimeMillis() + ".png");
                    if (!MFile.getParentFile().exists()) {
                        if (!MFile.getParentFile().mkdirs()) {
                            Log.e(TAG, "android q create dirs fail");
                        }
                    }
                    FileUtils.copyFile(params.getFile(), MFile, new FileUtils.OnReplaceListener() {
                        @Override
                        public boolean onReplace() {
                            return false;
                        }
                    });
                    // If the copy produced no file, getFileUri returns null and that null becomes
                    // the image path.
                    imageObject.setImagePath(getFileUri(context, MFile));
                } catch (Throwable e) {
                    // Any failure in the copy or URI step falls back to the original file path.
                    // This includes FileProvider rejecting a file outside its configured paths.
                    imageObject.setImagePath(params.getFile().getPath());
                }
            } else {
                imageObject.setImagePath(params.getFile().getPath());
            }
        } else {
            imageObject.imageData = WXUtils.buildThumbData(params, IMAGE_MAX, IMAGE_WIDTH, IMAGE_HEIGHT, false);
        }
        return imageObject;

    }

    public boolean checkVersionValid(Context context) {
        // Reads the support level from the registered api, so a login or share call must come
        // first; the context argument is not read.
        return api.getWXAppSupportAPI() >= 0x27000D00;
    }


    public boolean checkAndroidNotBelowN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }


    /**
     * Returns null for a null or missing file. Otherwise it builds a content URI and grants WeChat
     * read access, so WeChat can open a file in the app's own storage.
     */
    public String getFileUri(Context context, File cacheFile) {
        if (cacheFile == null || !cacheFile.exists()) {
            return null;
        }
        // The authority is the package name plus ".giantfileProvider" and has to match a
        // FileProvider declared for that authority, or getUriForFile throws.
        Uri shareUri = FileProvider.getUriForFile(context, activity.getPackageName() + ".giantfileProvider", cacheFile);
        // The grant names WeChat's package, com.tencent.mm, so only that app gains read access to
        // this URI.
        context.grantUriPermission("com.tencent.mm", shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return shareUri.toString();
    }

    /**
     * Supplies the SendMessageToWX scene used by the text, image, web page, audio and video
     * shares.
     */
    abstract int getShareType();

    /** The IWXAPI that the last login or share registered; WeChat's answers are handed to it. */
    public IWXAPI getApi() {
        return api;
    }

    @Override
    public String getVersion() {
        return "v5.1.4";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the api from the last login or share is detached; a null api means neither call was
        // made.
        if(null != api) {
            api.detach();
        }
    }
}
