/*
 * getTicket is the only entry point: it posts the app id to the login server, reads a ticket from
 * the JSON reply and, when one comes back, passes it to auth, which signs the request and starts
 * WeChat's QR login. Any failure along the way, whether from the network, the server, the reply or
 * WeChat, is sent as SHARE_ERROR to the platform that MShareSDK holds at the moment the failure is
 * reported.
 */
package com.evvenia.gup.sharesdk.wx;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.evvenia.gup.sharesdk.MShareSDK;
import com.evvenia.gup.sharesdk.controller.MPlatform;
import com.quadania.mobileappsdk.common.ZTConsts;
import com.quadania.mobileappsdk.common.ZTDeviceUtil;
import com.quadania.mobileappsdk.http.RequestParams;
import com.quadania.mobileappsdk.http.httpservice.ZTHttpService;
import com.quadania.mobileappsdk.http.httpservice.callback.ZTDefaultAsynCallback;
import com.quadania.mobileappsdk.http.httpservice.response.ZTHttpBaseBean;
import com.quadania.mobileappsdk.log.GiantSDKLog;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.UUID;

/**
 * WeChat login by QR code, for devices without WeChat: the login server hands out the SDK ticket,
 * WeChat's QR login shows a code that the user scans with WeChat on another device, and the
 * outcome goes to the current platform as its login result ({"code": auth code} on success).
 */
public class WXQrcodeUtils {
    private static final String TAG = "GiantSDKWX";

    public static void getTicket(final Activity activity, final String appId) {
        RequestParams params = new RequestParams();
        params.put("appid", appId);
        ZTHttpService.post()
                .url(ZTConsts.Config.CONFIG_V4_LOGIN_URL + "/service/wx/ticket")
                .addParams(params)
                .addHeader(ZTDeviceUtil.requestHeader())
                .enqueue(new ZTDefaultAsynCallback() {
                    @Override
                    public void onSuccess(ZTHttpBaseBean bean) {
                        // Starting from "" means a reply that is not JSON and a reply with no
                        // ticket key both reach the empty check below, because optString gives ""
                        // for a missing key.
                        String ticket = "";
                        try {
                            ticket = new JSONObject(bean.rawResponse).optString("ticket");
                        } catch (Exception e) {
                            GiantSDKLog.getInstance().i(TAG, "WXQrcodeUtils:getTicket -- not JSON " + bean.rawResponse);
                        }
                        if (ticket.isEmpty()) {
                            // The raw reply is passed as the error data, so the caller sees what
                            // the server actually said.
                            platform().sendErrorMsg(MPlatform.SHARE_ERROR, bean.rawResponse);
                        } else {
                            auth(activity, appId, ticket);
                        }
                    }

                    @Override
                    public void onServerFailure(int statusCode, String content) {
                        super.onServerFailure(statusCode, content);
                        platform().sendErrorMsg(MPlatform.SHARE_ERROR, content);
                    }

                    @Override
                    public void onNetFailure(Throwable error) {
                        super.onNetFailure(error);
                        // String.valueOf turns a null exception message into the text "null", so
                        // the error data is never null.
                        platform().sendErrorMsg(MPlatform.SHARE_ERROR, String.valueOf(error.getMessage()));
                    }
                });
    }

    /**
     * The platform is looked up on each report rather than captured, so every result goes to
     * whichever platform is current when the answer arrives.
     */
    private static MPlatform platform() {
        return MShareSDK.getInstance().getmPlatform();
    }

    /** Starts WeChat's QR login, signed with the ticket, and shows its code in a dialog. */
    private static void auth(final Activity activity, String appId, String ticket) {
        // A random UUID with its four dashes removed gives a 32-character hex nonce; the timestamp
        // is in whole seconds, so 12345678 ms becomes "12345".
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The signed text joins appid, noncestr, sdk_ticket and timestamp in that order with "&";
        // the same nonce and timestamp are passed to auth below, so the signature matches the
        // values that are sent.
        String signature = sha1("appid=" + appId + "&noncestr=" + nonce + "&sdk_ticket=" + ticket + "&timestamp=" + timestamp);
        final ImageView qrcode = new ImageView(activity);
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(qrcode).create();
        // Backing out of the dialog stops the login; onAuthFinish reports a stopped result as a
        // cancel.
        dialog.setOnCancelListener(d -> DiffDevOAuthFactory.getDiffDevOAuth().stopAuth());
        DiffDevOAuthFactory.getDiffDevOAuth().auth(appId, "snsapi_userinfo", nonce, timestamp, signature, new OAuthListener() {
            @Override
            public void onAuthGotQrcode(String path, byte[] image) {
                // The dialog is shown only after the code image has arrived and been decoded into
                // the view.
                qrcode.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
                dialog.show();
            }

            @Override
            public void onQrcodeScanned() {
                GiantSDKLog.getInstance().i(TAG, "WXQrcodeUtils:onQrcodeScanned");
            }

            @Override
            public void onAuthFinish(OAuthErrCode errCode, String authCode) {
                dialog.dismiss();
                if (errCode == OAuthErrCode.WechatAuth_Err_OK) {
                    // Success sends {"code": auth code}, the same shape that WXEntryActivity sends
                    // for an in-app WeChat login.
                    platform().sendSuccessMsg(new JSONObject(Collections.singletonMap("code", authCode)).toString());
                } else if (errCode == OAuthErrCode.WechatAuth_Err_Cancel || errCode == OAuthErrCode.WechatAuth_Err_Auth_Stopped) {
                    platform().sendCancelMsg();
                } else {
                    platform().sendErrorMsg(MPlatform.SHARE_ERROR, errCode.toString());
                }
            }
        });
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, so the 20-byte SHA-1 gives 40
            // characters; a byte of -1 prints as "ff" and a byte of 10 as "0a".
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // SHA-1 and UTF-8 are both required on every Java platform, so the checked exception
            // is simply rethrown as an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
