/*
 * Checks that stop ends the callback's executor and stops frames from being measured. It also
 * checks that a later start measures from a new baseline, not from the last frame before stop.
 */
package com.dalnorix.ui.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GrapherFramesCallbackTest {

    @Test
    public void stopTakesTheCallbackOffAndALaterStartBeginsFromAFreshBaseline() throws Exception {
        ShadowChoreographer.setPaused(true);
        // The callback reports each frame to the checker, made here as an app makes it.
        STCFrameChecker.getInstance();
        GrapherFramesCallback callback = new GrapherFramesCallback();
        callback.start();
        Frames.next(16);
        assertEquals("no drop.", Frames.next(16));

        Field field = GrapherFramesCallback.class.getDeclaredField("poolExecutor");
        field.setAccessible(true);
        ExecutorService worker = (ExecutorService) field.get(callback);
        callback.stop();
        assertTrue(worker.awaitTermination(1, TimeUnit.SECONDS));
        // With the callback off, even a 500 ms gap logs nothing, so Frames.next polls until it
        // gives up and returns null.
        assertNull(Frames.next(500));

        callback.start();
        // More than half a second has passed since the last frame measured before stop, yet no
        // drop is logged.
        assertEquals("no drop.", Frames.next(16));
        // 100 ms is about 6.02 periods of 16.6 ms, and the expected count is 6.
        assertEquals(" droppedCount = 6", Frames.next(100));
    }
}
