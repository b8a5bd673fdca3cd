/*
 * Checks that a frame gap longer than the threshold's span of frames is logged as a drop with its
 * count, and that setFrameThreshold ignores 0.
 */
package com.dalnorix.ui.performance;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class FrameThresholdTest {

    @Test
    public void aGapOverThresholdFramesIsADropAndThresholdsBelowOneAreRefused() throws Exception {
        ShadowChoreographer.setPaused(true);
        STCFrameChecker checker = STCFrameChecker.getInstance().setFrameThreshold(3);
        checker.start();
        Frames.next(16);
        Frames.next(16);

        // 3 x 16.6 ms = 49.8 ms
        assertEquals("no drop.", Frames.next(49));
        // 50 ms passes the 49.8 ms limit, and the logged count is 3.
        assertEquals(" droppedCount = 3", Frames.next(50));

        checker.setFrameThreshold(0);
        // Because 0 was refused, the limit is still 49.8 ms.
        assertEquals("no drop.", Frames.next(49));
    }
}
