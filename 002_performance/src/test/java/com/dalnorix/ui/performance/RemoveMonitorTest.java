/*
 * Checks that removeMonitor stops frames from being measured, and that calling start afterwards
 * does not bring measuring back.
 */
package com.dalnorix.ui.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class RemoveMonitorTest {

    @Test
    public void noFrameIsMeasuredAfterRemoveMonitorNorAfterALaterStart() throws Exception {
        ShadowChoreographer.setPaused(true);
        STCFrameChecker checker = STCFrameChecker.getInstance();
        checker.start();
        Frames.next(16);
        assertEquals("no drop.", Frames.next(16));

        checker.removeMonitor();
        // Frames.next returns null when nothing logs a measurement within its roughly one second
        // of polling.
        assertNull(Frames.next(16));
        assertNull(Frames.next(200));

        checker.start();
        Frames.next(16);
        assertNull(Frames.next(16));
    }
}
