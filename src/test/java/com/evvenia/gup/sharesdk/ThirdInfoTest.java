package com.evvenia.gup.sharesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evvenia.gup.sharesdk.controller.MPlatform;
import com.quadania.bob.ThirdApps;
import com.quadania.mobileappsdk.common.IZTLibBase;
import com.quadania.mobileappsdk.common.ZTConsts;
import com.quadania.mobileappsdk.common.ZTMessage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import loginserver.LoginServer;

@RunWith(RobolectricTestRunner.class)
public class ThirdInfoTest {
    private final List<ZTMessage> thirdInfo = Collections.synchronizedList(new ArrayList<>());
    private Activity activity;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = LoginServer.start(0);
        ZTConsts.Config.CONFIG_V4_LOGIN_URL = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ThirdApps.installWeChat(activity);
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

    /** Asks for the third-party info; the WeChat login that it starts is handed to WeChat. */
    private MPlatform login() {
        MShareSDK.getInstance().getThirdInfo(Collections.singletonMap("type", "3"));
        Intent auth = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", auth.getComponent().getPackageName());
        return MShareSDK.getInstance().getmPlatform();
    }

    private ZTMessage awaitThirdInfo() throws InterruptedException {
        for (int i = 0; i < 250 && thirdInfo.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, thirdInfo.size());
        return thirdInfo.remove(0);
    }

    /** Logs in, WeChat answering with loginAnswer, and waits for message 81. */
    private ZTMessage getThirdInfo(String loginAnswer) throws InterruptedException {
        login().sendSuccessMsg(loginAnswer);
        return awaitThirdInfo();
    }

    @Test
    public void weChatLoginBringsTheServersAccountInfo() throws Exception {
        ZTMessage message = getThirdInfo("{\"code\":\"auth-1\"}");
        assertEquals(0, message.errcode);
        assertEquals("getThirdInfo", message.getJson_obj().getString("type"));
        JSONObject data = message.getJson_obj().getJSONObject("msg").getJSONObject("data");
        assertEquals("3", data.getString("login_type"));
        assertEquals("5108", data.getString("game_id"));
        assertEquals("wx5b0b19750a0d1e01", data.getString("app_id"));
        assertNotNull(data.getString("openid"));
    }

    @Test
    public void serverErrorGivesMinusOneWithTheError() throws Exception {
        ZTMessage message = getThirdInfo("{\"state\":\"no code\"}");
        assertEquals(-1, message.errcode);
        JSONObject error = message.getJson_obj().getJSONObject("msg");
        assertEquals("1", error.getString("code"));
        assertEquals("login_data needs code and app_id", error.getString("error"));
    }

    @Test
    public void failedLoginOrUnreachableServerGivesMinusOneWithEmptyMsg() throws Exception {
        login().sendErrorMsg(MPlatform.SHARE_ERROR, "denied");
        ZTMessage message = awaitThirdInfo();
        assertEquals(-1, message.errcode);
        assertEquals(0, message.getJson_obj().getJSONObject("msg").length());
        server.stop(0);
        message = getThirdInfo("{\"code\":\"auth-1\"}");
        assertEquals(-1, message.errcode);
        assertEquals(0, message.getJson_obj().getJSONObject("msg").length());
    }
}
