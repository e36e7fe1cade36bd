/*
 * Tests the WeChat third-party-info flow under Robolectric against a local login server. setUp
 * points the login URL at that server, installs a fake WeChat and registers a listener that keeps
 * only message 81. Each test requests the info, lets the fake WeChat answer the login and then
 * waits on the main looper for exactly one message. The tests check its errcode and JSON for
 * success, a server error, a denied login and an unreachable server.
 */
package com.evvenia.gup.sharesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.quadania.bob.ShareManager;
import com.quadania.bob.ThirdApps;
import com.quadania.mobileappsdk.common.IZTLibBase;
import com.quadania.mobileappsdk.common.ZTConsts;
import com.quadania.mobileappsdk.common.ZTMessage;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import loginserver.LoginServer;

@RunWith(RobolectricTestRunner.class)
public class ThirdInfoTest {
    /**
     * The list is synchronized because the listener may add messages from a thread other than the
     * test's while awaitThirdInfo polls.
     */
    private final List<ZTMessage> thirdInfo = Collections.synchronizedList(new ArrayList<>());
    private Activity activity;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so the URL is built from the address actually
        // bound.
        server = LoginServer.start(0);
        ZTConsts.Config.CONFIG_V4_LOGIN_URL = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ThirdApps.installWeChat(activity);
        // Only message 81 is collected, so other messages the library sends cannot disturb the
        // count.
        IZTLibBase.getInstance().init(activity, (what, message) -> {
            if (what == 81) {
                thirdInfo.add(message);
            }
        });
        MShareSDK.initSdk(activity);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private ZTMessage awaitThirdInfo() throws InterruptedException {
        // Each of up to 250 rounds runs the main looper's pending tasks and then sleeps 20 ms,
        // about 5 seconds in all. The loop stops as soon as a message arrives. The looper has to
        // be idled here because Robolectric does not run posted tasks by itself.
        for (int i = 0; i < 250 && thirdInfo.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Exactly one message is expected, so a second message arriving in the same wait fails the
        // test.
        assertEquals(1, thirdInfo.size());
        return thirdInfo.remove(0);
    }

    /** Asks for the third-party info; WeChat answers the login with errCode and code. */
    private ZTMessage getThirdInfo(int errCode, String code) throws InterruptedException {
        MShareSDK.getInstance().getThirdInfo(Collections.singletonMap("type", "3"));
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Intent auth = ThirdApps.answerFromWeChat(activity, resp);
        // Checks that the login request was addressed to WeChat's package before the answer is
        // awaited.
        assertEquals("com.tencent.mm", auth.getComponent().getPackageName());
        return awaitThirdInfo();
    }

    /** Shares a web page to WeChat, which answers OK: the game gets SetShareCallBack 0. */
    private void shareToWeChat() throws InterruptedException {
        UnityPlayer.messages.clear();
        ShareManager.getInstance().Share(activity, 22, "{\"type\":\"2\",\"title\":\"Bob\",\"description\":\"Play\",\"image\":\"\",\"url\":\"https://bob.example\"}");
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        ThirdApps.answerFromWeChat(activity, resp);
        // Only the first message after the clear is checked, so the Unity message from this share
        // must be the first one sent.
        assertArrayEquals(new String[]{"Main Camera", "SetShareCallBack", "0"}, UnityPlayer.messages.get(0));
    }

    /** The game's listener came first; message 81 and the share results both still arrive. */
    @Test
    public void weChatLoginBringsTheServersAccountInfo() throws Exception {
        // Sharing both before and after the login checks that the login leaves share results
        // working in either order.
        shareToWeChat();
        ZTMessage message = getThirdInfo(BaseResp.ErrCode.ERR_OK, "abc123");
        assertEquals(0, message.errcode);
        assertEquals("getThirdInfo", message.getJson_obj().getString("type"));
        JSONObject data = message.getJson_obj().getJSONObject("msg").getJSONObject("data");
        assertEquals("3", data.getString("login_type"));
        assertEquals("5108", data.getString("game_id"));
        assertEquals("wx5b0b19750a0d1e01", data.getString("app_id"));
        // The expected openid is the SHA-1 of "appId:code" written as 40 hex digits. %040x puts
        // back the leading zeros that BigInteger drops.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest("wx5b0b19750a0d1e01:abc123".getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%040x", new BigInteger(1, digest)), data.getString("openid"));
        shareToWeChat();
    }

    @Test
    public void serverErrorGivesMinusOneWithTheError() throws Exception {
        // An empty code makes the server reject the request. The message then carries the server's
        // own error code and text in msg.
        ZTMessage message = getThirdInfo(BaseResp.ErrCode.ERR_OK, "");
        assertEquals(-1, message.errcode);
        JSONObject error = message.getJson_obj().getJSONObject("msg");
        assertEquals("1", error.getString("code"));
        assertEquals("login_data needs code and app_id", error.getString("error"));
    }

    @Test
    public void failedLoginOrUnreachableServerGivesMinusOneWithEmptyMsg() throws Exception {
        // With a denied login the result is -1 with an empty msg object.
        ZTMessage message = getThirdInfo(BaseResp.ErrCode.ERR_AUTH_DENIED, null);
        assertEquals(-1, message.errcode);
        assertEquals(0, message.getJson_obj().getJSONObject("msg").length());
        // With the server stopped, the same request fails with the same -1 and empty msg as a
        // denied login.
        server.stop(0);
        message = getThirdInfo(BaseResp.ErrCode.ERR_OK, "abc123");
        assertEquals(-1, message.errcode);
        assertEquals(0, message.getJson_obj().getJSONObject("msg").length());
    }
}
