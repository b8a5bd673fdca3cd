/*
 * Delivers frames through Robolectric's paused Choreographer and checks the drops they cause. The
 * first test bounds the logged drop window by wall-clock readings taken around its two frames,
 * then checks that a refused threshold keeps the old one in force. The second reads the private
 * executor to check that stop shuts it down.
 */
package com.dalnorix.ui.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class GrapherFramesCallbackTest {

    /**
     * The catcher logs each drop that it takes, with the window and count it was given.
     */
    private static final Pattern CAUGHT =
            Pattern.compile("dropStartTime = (\\d+) ;dropEndTime = (\\d+) dropCount=(\\d+)");

    @Test
    public void aGapOverThresholdFramesIsADropSpanningTheWallClockTimesOfBothFrames() throws Exception {
        // While paused, the Choreographer delivers frames only as frame() advances the main
        // looper.
        ShadowChoreographer.setPaused(true);
        STCFrameChecker checker = STCFrameChecker.getInstance().setLogPrint(true).setFrameThreshold(3);
        checker.start();
        frame(16);

        // 3 x 16.6 ms = 49.8 ms
        long beforeEarlierFrame = System.currentTimeMillis();
        frame(49);
        long beforeLaterFrame = System.currentTimeMillis();
        // The 49 ms gap stays under the limit, so nothing is caught until the 50 ms frame.
        assertTrue(caught().isEmpty());
        frame(50);
        long afterLaterFrame = System.currentTimeMillis();

        List<ShadowLog.LogItem> caught = caught();
        assertEquals(1, caught.size());
        Matcher window = CAUGHT.matcher(caught.get(0).msg);
        assertTrue(caught.get(0).msg, window.find());
        long start = Long.parseLong(window.group(1));
        long end = Long.parseLong(window.group(2));
        // The window runs from the wall-clock time of the 49 ms frame to that of the 50 ms frame,
        // so each bound lies between the readings taken around its own frame.
        assertTrue(beforeEarlierFrame <= start && start <= beforeLaterFrame);
        assertTrue(beforeLaterFrame <= end && end <= afterLaterFrame);
        assertEquals("3", window.group(3));

        // A threshold of 0 is refused, so the limit stays at three frames and a second 49 ms gap
        // adds nothing.
        checker.setFrameThreshold(0);
        frame(49);
        assertEquals(1, caught().size());
    }

    @Test
    public void stopEndsTheWorkerThatStartMade() throws Exception {
        ShadowChoreographer.setPaused(true);
        GrapherFramesCallback callback = new GrapherFramesCallback();
        callback.start();
        Field field = GrapherFramesCallback.class.getDeclaredField("poolExecutor");
        field.setAccessible(true);
        ExecutorService worker = (ExecutorService) field.get(callback);
        callback.stop();
        // awaitTermination returns true only once the executor is shut down and its tasks have
        // ended.
        assertTrue(worker.awaitTermination(1, TimeUnit.SECONDS));
    }

    /**
     * Delivers one frame gapMs after the previous one and gives its measuring and the catcher time.
     */
    private static void frame(long gapMs) throws InterruptedException {
        ShadowLooper.idleMainLooper(gapMs, TimeUnit.MILLISECONDS);
        // The real sleep gives the work off the main thread time to measure the frame and log any
        // drop before the log is read.
        Thread.sleep(300);
    }

    private static List<ShadowLog.LogItem> caught() {
        return ShadowLog.getLogsForTag("StackMinitor-Catched");
    }
}
