package com.normerel.sdk.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * UplinkSpeedMeasurer averages the last five rates: past its limit the queue drops the oldest.
 */
public class LimitedQueueTest {

    @Test
    public void addPastTheLimitDropsTheOldest() {
        LimitedQueue<Float> queue = new LimitedQueue<>(5);
        for (int i = 1; i <= 7; i++) {
            queue.add((float) i);
        }

        List<Float> kept = new ArrayList<>();
        for (Float rate : queue) {
            kept.add(rate);
        }
        assertEquals(5, queue.size());
        assertEquals(Arrays.asList(3f, 4f, 5f, 6f, 7f), kept);
    }
}
