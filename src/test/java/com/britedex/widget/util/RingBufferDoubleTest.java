package com.britedex.widget.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Rules the channel buffers rest on: each value is read back at its position, also after a bulk
 * add longer than the ring, and an interrupted caller gets the fallback value.
 */
public class RingBufferDoubleTest {

    @Test
    public void bulkAddKeepsPositionsAndLaterAddsFollow() {
        RingBufferDouble ring = new RingBufferDouble(4);
        ring.add(new double[]{0, 1, 2, 3, 4, 5});
        assertArrayEquals(new double[]{2, 3, 4, 5}, ring.readData(2, 4), 0);
        ring.add(6.0);
        assertArrayEquals(new double[]{3, 4, 5, 6}, ring.readData(3, 4), 0);
        assertEquals(18.0, ring.getSum(), 0);
        assertEquals(3.0, ring.getMin(), 0);
    }

    @Test
    public void interruptedCallerGetsTheFallback() {
        RingBufferDouble ring = new RingBufferDouble(4);
        ring.add(1.0);
        Thread.currentThread().interrupt();
        try {
            assertEquals(0L, ring.totalLength());
        } finally {
            Thread.interrupted();
        }
        assertEquals(1L, ring.totalLength());
    }
}
