package com.dalnorix.ui.performance;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Lets Robolectric's paused Choreographer deliver frames, and reads how they were measured.
 */
final class Frames {

    /**
     * Delivers one frame gapMs after the previous one and waits a short while for the measuring
     * that GrapherFramesCallback logs under "CalcuRunnable".
     *
     * @return what that measuring logged, or null when nothing measured the frame
     */
    static String next(long gapMs) throws InterruptedException {
        // Only an entry newer than this count belongs to the frame delivered next.
        int before = ShadowLog.getLogsForTag("CalcuRunnable").size();
        ShadowLooper.idleMainLooper(gapMs, TimeUnit.MILLISECONDS);
        // Polls for about 1 s (100 x 10 ms), because measuring runs on a worker thread.
        for (int i = 0; i < 100; i++) {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CalcuRunnable");
            if (logs.size() > before) return logs.get(logs.size() - 1).msg;
            Thread.sleep(10);
        }
        return null;
    }
}
