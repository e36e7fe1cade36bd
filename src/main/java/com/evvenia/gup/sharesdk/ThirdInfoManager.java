/*
 * Carries the third-party info flow for MShareSDK. getThirdInfo starts a platform login on the
 * host activity, and getServiceThirdInfo posts the resulting login data, together with login type,
 * channel and game ids, to the login server's /service/3rd/info endpoint. Each outcome of that
 * request, and login failures passed on by MShareSDK, end in sendMsg. sendMsg wraps the result as
 * a "getThirdInfo" message with id 81 for the host SDK.
 */
package com.evvenia.gup.sharesdk;

import android.text.TextUtils;

import com.quadania.mobileappsdk.common.IZTLibBase;
import com.quadania.mobileappsdk.common.ZTConsts;
import com.quadania.mobileappsdk.common.ZTDeviceUtil;
import com.quadania.mobileappsdk.common.ZTMessage;
import com.quadania.mobileappsdk.http.RequestParams;
import com.quadania.mobileappsdk.http.httpservice.ZTHttpService;
import com.quadania.mobileappsdk.http.httpservice.callback.ZTDefaultAsynCallback;
import com.quadania.mobileappsdk.http.httpservice.response.ZTHttpBaseBean;
import com.quadania.mobileappsdk.log.GiantSDKLog;

import org.json.JSONObject;

public class ThirdInfoManager {
    private static final String TAG = "ThirdInfoManager";

    public static void getThirdInfo(String tag, MShareSDKCallback mShareSDKCallback) {
        try {
            // Any throwable is printed and swallowed, in which case mShareSDKCallback is not
            // called.
            MShareSDK.getInstance().doLogin(IZTLibBase.getInstance().getActivity(), tag, mShareSDKCallback);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取关联第三方信息
     *
     * @param login_type
     * @param login_data
     */
    public static void getServiceThirdInfo(String login_type, String login_data) {
        String channelId = "" + IZTLibBase.getInstance().getPlatform();
        String game_id = IZTLibBase.getUserInfo().get("game_id");
        RequestParams params = new RequestParams();
        params.put("login_type", login_type);
        params.put("channel_id", channelId);
        params.put("only_info", "1");
        try {
            // Adds app_id, taken from the current platform's "MAppID" setting, to the login JSON.
            // If login_data is not a JSON object, or no platform is current, the exception is
            // printed and the original string is sent unchanged.
            JSONObject rawJSon = new JSONObject(login_data);
            //获取应用id
            rawJSon.put("app_id", MShareSDK.getInstance().getmPlatform().getMarsPlatform("MAppID"));
            login_data = rawJSon.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("login_data", login_data);
        params.put("game_id", game_id);
        ZTHttpService.post()
                .url(ZTConsts.Config.CONFIG_V4_LOGIN_URL + "/service/3rd/info")
                .addParams(params)
                .addHeader(ZTDeviceUtil.requestHeader())
                .enqueue(new ZTDefaultAsynCallback() {
                    @Override
                    public void onSuccess(ZTHttpBaseBean bean) {
                        GiantSDKLog.getInstance().d(TAG, "MShareSDK -- getServiceThirdInfo success");
                        int ecode = bean.errorCode;
                        String data = bean.rawResponse;
                        JSONObject messageJson = new JSONObject();
                        // The raw body is forwarded whole as msg with errcode 0. A body that is
                        // not a JSON object leaves msg as an empty object.
                        try {
                            messageJson = new JSONObject(data);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        sendMsg(0, messageJson);
                    }

                    @Override
                    public void onServerFailure(int statusCode, String content) {
                        super.onServerFailure(statusCode, content);
                        // Server failures send errcode -1 with getErrorJson(content), while
                        // network failures send errcode -1 with an empty msg.
                        sendMsg(-1, getErrorJson(content));
                        GiantSDKLog.getInstance().d(TAG, "MShareSDK -- getServiceThirdInfo onServerFailure " + statusCode + ":" + content);
                    }

                    @Override
                    public void onNetFailure(Throwable error) {
                        super.onNetFailure(error);
                        sendMsg(-1, null);
                        GiantSDKLog.getInstance().d(TAG, "MShareSDK -- getServiceThirdInfo onNetFailure " + error.getMessage());
                    }
                });
    }

    /***
     * 发送信息
     * @param errcode
     * @param messageJson
     */
    public static void sendMsg(int errcode, JSONObject messageJson) {
        // Builds {"type":"getThirdInfo","msg":messageJson}, turning a null messageJson into {},
        // and sends it with errcode on message id 81. For example, sendMsg(-1, null) yields msg {}
        // and errcode -1.
        JSONObject json_obj = new JSONObject();
        if (messageJson == null) {
            messageJson = new JSONObject();
        }

        try {
            json_obj.put("type", "getThirdInfo");
            json_obj.put("msg", messageJson);
            ZTMessage message = new ZTMessage();
            message.errcode = errcode;
            message.setJson_obj(json_obj);
            IZTLibBase.getInstance().sendMessage(
                    81,
                    message
            );
        } catch (Exception e) {
        }
    }

    public static JSONObject getErrorJson(String errorMsg) {
        // Returns {"code":"1","error":errorMsg}, substituting "net error" when errorMsg is null or
        // empty.
        JSONObject json = new JSONObject();
        try {
            json.put("code", "1");
            json.put("error", TextUtils.isEmpty(errorMsg) ? "net error" : errorMsg);
        } catch (Throwable e1) {

        }
        return json;
    }
}
