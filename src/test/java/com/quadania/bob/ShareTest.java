/*
 * Exercises ShareManager.Share on channels 22, 23 and 24 with JSON requests from request(). Each
 * test checks the code reported to Unity through SetShareCallBack and the intent, if any, that was
 * started. Target packages come from ThirdApps, which also replays WeChat's reply. An outcome can
 * appear only after several idles, so awaitOutcome polls rather than idling once.
 */
package com.quadania.bob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.unity3d.player.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private Activity activity;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Resets the flag on the object getInstance() hands out, so a test does not inherit an
        // earlier test's initialisation.
        ShareManager.getInstance().isInitSDK = false;
    }

    /**
     * Builds the JSON by concatenation with a fixed title and description; type, image and url go
     * in unescaped, so callers pass only values without quotes or backslashes.
     */
    private static String request(String type, String image, String url) {
        return "{\"type\":\"" + type + "\",\"title\":\"Bob\",\"description\":\"Come and play\",\"image\":\""
                + image + "\",\"url\":\"" + url + "\"}";
    }

    /** Runs the main looper until Unity got a message or an activity was started. */
    private Intent awaitOutcome() throws InterruptedException {
        // At most 100 rounds of idle plus a 20 ms sleep, about two seconds, before returning null;
        // peek leaves the intent for a later getNextStartedActivity.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).peekNextStartedActivity();
            if (!UnityPlayer.messages.isEmpty() || started != null) {
                return started;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private void assertShareResult(String code) {
        assertEquals(1, UnityPlayer.messages.size());
        assertArrayEquals(new String[]{"Main Camera", "SetShareCallBack", code}, UnityPlayer.messages.get(0));
    }

    @Test
    public void fanbookImageShareEndsInSuccess() throws Exception {
        ThirdApps.installFanbook(activity);
        // Three bytes are enough because only the path is checked, coming back as the intent's
        // "image" extra.
        File image = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{1, 2, 3});
        }
        ShareManager.getInstance().Share(activity, 24, request("1", image.getPath(), "https://bob.example/invite"));
        awaitOutcome();
        assertShareResult("0");
        Intent handed = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.fanbook.app", handed.getPackage());
        assertEquals(image.getPath(), handed.getStringExtra("image"));
    }

    @Test
    public void fanbookRejectedRequestAndUnsupportedTypeEndInMinusFour() throws Exception {
        ThirdApps.installFanbook(activity);
        // Type "1" with an image path that does not exist, then type "0"; both are expected to
        // report -4.
        ShareManager.getInstance().Share(activity, 24, request("1", "/missing.png", "https://bob.example"));
        awaitOutcome();
        assertShareResult("-4");
        UnityPlayer.messages.clear();
        ShareManager.getInstance().Share(activity, 24, request("0", "", "https://bob.example"));
        awaitOutcome();
        assertShareResult("-4");
    }

    /** WeChat's answer to a share, with its error code. */
    static SendMessageToWX.Resp shareAnswer(int errCode) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        return resp;
    }

    @Test
    public void weChatWebPageShareEndsWithWeChatsAnswer() throws Exception {
        ThirdApps.installWeChat(activity);
        ShareManager.getInstance().Share(activity, 22, request("2", "", "https://bob.example/invite"));
        // The returned request targets com.tencent.mm; ERR_OK is expected to become code 0, and
        // ERR_USER_CANCEL below becomes -1.
        Intent handed = ThirdApps.answerFromWeChat(activity, shareAnswer(BaseResp.ErrCode.ERR_OK));
        assertEquals("com.tencent.mm", handed.getComponent().getPackageName());
        assertShareResult("0");
        UnityPlayer.messages.clear();
        ShareManager.getInstance().Share(activity, 22, request("2", "", "https://bob.example/invite"));
        ThirdApps.answerFromWeChat(activity, shareAnswer(BaseResp.ErrCode.ERR_USER_CANCEL));
        assertShareResult("-1");
    }

    @Test
    public void weChatAbsentShowsNotInstalledToast() {
        // WeChat is not installed here, so the expectation is a not-installed toast rather than a
        // Unity message.
        ShareManager.getInstance().Share(activity, 23, request("2", "", "https://bob.example/invite"));
        assertEquals(activity.getString(R.string.evvenia_shareplugin_string_share_notinstall_wx), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weChatWebPageShareWithoutUrlEndsInMinusFour() throws Exception {
        ThirdApps.installWeChat(activity);
        ShareManager.getInstance().Share(activity, 22, request("2", "", ""));
        // An empty url starts no activity, so awaitOutcome returns null, yet -4 is still reported.
        assertNull(awaitOutcome());
        assertShareResult("-4");
    }

    @Test
    public void requestThatIsNotJsonSharesNothing() throws Exception {
        ThirdApps.installFanbook(activity);
        ShareManager.getInstance().Share(activity, 24, "share please");
        // A fixed wait plus one idle gives background work a chance to appear before the test
        // asserts that nothing was sent or started.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, UnityPlayer.messages.size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
