package com.quadania.bob.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evvenia.gup.sharesdk.MShareSDK;
import com.evvenia.gup.sharesdk.controller.MPlatform;
import com.evvenia.gup.sharesdk.wx.BaseWXPlatform;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONObject;

import java.util.Collections;

/**
 * Where WeChat answers the app's login and share requests. It has no UI: it hands the answer to
 * the IWXAPI that the WeChat platform registered and finishes at once.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        MPlatform platform = MShareSDK.getInstance().getmPlatform();
        if (platform instanceof BaseWXPlatform && ((BaseWXPlatform) platform).getApi() != null) {
            ((BaseWXPlatform) platform).getApi().handleIntent(intent, this);
        }
        finish();
    }

    /** WeChat's own requests (opening the app from a shared message) ask nothing of the game. */
    @Override
    public void onReq(BaseReq req) {
    }

    /** A login answer goes to the login platform, a share answer to the game as message 82. */
    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            MPlatform platform = MShareSDK.getInstance().getmPlatform();
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                platform.sendSuccessMsg(new JSONObject(Collections.singletonMap("code", ((SendAuth.Resp) resp).code)).toString());
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                platform.sendCancelMsg();
            } else {
                platform.sendErrorMsg(MPlatform.SHARE_ERROR, resp.errStr);
            }
        } else if (resp instanceof SendMessageToWX.Resp) {
            int code = resp.errCode == BaseResp.ErrCode.ERR_OK ? MPlatform.SHARE_OK
                    : resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? MPlatform.SHARE_CANCEL : MPlatform.SHARE_ERROR;
            MPlatform.marsShareSendMessage(code, MPlatform.actionType, resp.errStr == null ? "" : resp.errStr);
        }
    }
}
