/*
 * Drives the activity's pay handler with pipe-separated order strings and checks what reaches
 * Unity once the main looper has run. Each test starts from an emptied UnityPlayer.messages list
 * and a newly set-up UnityPlayerActivity, so the message counts belong to that test alone.
 */
package com.quadania.bob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private UnityPlayerActivity activity;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @Test
    public void channelPaymentAnswersUnpaid() {
        // Eight fields split on "|"; the expected answer "-1|p1|unpaid" repeats the second field
        // after a -1 code.
        activity.payHandler.ChannelBuyMoney("1|p1|Gem|6|1|CNY|s1|ext", "role");
        // Idling runs whatever the handler posted to the main looper before the messages are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, UnityPlayer.messages.size());
        assertArrayEquals(new String[]{"Main Camera", "SendPayResult", "-1|p1|unpaid"}, UnityPlayer.messages.get(0));
    }

    @Test
    public void orderWithFewerThanEightFieldsSendsNothing() {
        // Seven fields, one short of the eight above; the handler is expected to drop the order
        // without any reply.
        activity.payHandler.ChannelBuyMoney("1|p1|Gem|6|1|CNY|s1", "role");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, UnityPlayer.messages.size());
    }
}
