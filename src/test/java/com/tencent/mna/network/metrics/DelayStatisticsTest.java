/*
 * Checks two helpers with fixed inputs. The first test expects a delay tracker to cap each delay
 * in its running total while keeping the raw value for the last delay and for the joined list. The
 * second expects a stream reader to return every byte, or null when it cannot read.
 */
package com.tencent.mna.network.metrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.netease.htprotect.streams.StreamUtil;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DelayStatisticsTest {

    @Test
    public void delaysAreCappedInTheTotalButKeptRaw() {
        DelayStatistics stats = new DelayStatistics(100);
        assertEquals(-1, stats.getLastDelay());
        stats.addDelay(50);
        stats.addDelay(300);
        // With the cap at 100, the 300 counts as 100, so the average is (50 + 100) / 2 = 75.
        assertEquals(75.0, stats.getAverageDelay(), 1e-9);
        assertEquals(1, stats.getCappedCount());
        assertEquals(300, stats.getLastDelay());
        assertEquals("50,300", stats.joinDelays(","));
        stats.clear();
        assertEquals(0, stats.getCount());
        // After clear, an empty tracker is expected to report an average of 0, not NaN.
        assertEquals(0.0, stats.getAverageDelay(), 0);
    }

    @Test
    public void readBytesReadsTheWholeStreamAndNullOnFailure() {
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        assertArrayEquals(data, StreamUtil.readBytes(new ByteArrayInputStream(data)));
        assertNull(StreamUtil.readBytes(null));
        assertNull(StreamUtil.readBytes(new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("broken");
            }
        }));
    }
}
