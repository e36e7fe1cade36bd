/*
 * Runs Tracert.executeTraceroute and polls the main looper until Unity receives SetTracertResult
 * or a time limit passes. One test expects a loopback trace. The other passes a host string
 * carrying ping flags and expects an empty result and no "Tracert Execute" log.
 */
package com.quadania.bob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TracertTest {

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
    }

    private static void runFor(long millis) throws InterruptedException {
        // Stops at the deadline or at the first message, whichever comes first, idling every 20
        // ms.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && UnityPlayer.messages.isEmpty(); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void loopbackTraceEndsAtTheTargetAndReachesUnity() throws Exception {
        new Tracert().executeTraceroute("localhost", 3);
        runFor(10000);
        String[] message = UnityPlayer.messages.get(0);
        assertEquals("SetTracertResult", message[1]);
        assertTrue(message[2], message[2].matches("127\\.0\\.0\\.1_[0-9.]+_"));
    }

    @Test
    public void badHostRunsNoPingAndEndsTheTraceEmpty() throws Exception {
        // A host string carrying ping options is expected to be refused before any command runs.
        new Tracert().executeTraceroute("-c 9 localhost", 3);
        runFor(1500);
        assertEquals("SetTracertResult", UnityPlayer.messages.get(0)[1]);
        assertEquals("", UnityPlayer.messages.get(0)[2]);
        boolean executed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracert")) {
            executed |= item.msg.startsWith("Tracert Execute");
        }
        assertFalse(executed);
    }
}
