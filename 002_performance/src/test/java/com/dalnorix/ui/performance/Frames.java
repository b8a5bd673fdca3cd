package com.dalnorix.ui.performance;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Lets Robolectric's paused Choreographer deliver frames, and reads what the library made of them.
 */
final class Frames {

    /**
     * Delivers one frame gapMs after the previous one and waits a short while for the measuring
     * that GrapherFramesCallback logs under "CalcuRunnable".
     *
     * @return what that measuring logged, or null when nothing measured the frame
     */
    static String next(long gapMs) throws InterruptedException {
        int before = ShadowLog.getLogsForTag("CalcuRunnable").size();
        ShadowLooper.idleMainLooper(gapMs, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 100; i++) {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CalcuRunnable");
            if (logs.size() > before) return logs.get(logs.size() - 1).msg;
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * @return the text of every file in dir, one after the other
     */
    static String readAll(File dir) throws Exception {
        StringBuilder text = new StringBuilder();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) text.append(new String(Files.readAllBytes(file.toPath())));
        }
        return text.toString();
    }
}
