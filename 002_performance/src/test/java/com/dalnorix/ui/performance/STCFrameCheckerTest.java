/*
 * Checks that drops are written to files under frame-performance-log in external storage, together
 * with samples of the main thread's stack. Each round gives a normal frame, then a pause for
 * sampling, then a 200 ms gap above the five-frame threshold. The loop ends once a file shows
 * "DropCounts" or after 40 rounds.
 */
package com.dalnorix.ui.performance;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class STCFrameCheckerTest {

    @Test
    public void dropsAreDumpedWithTheMainThreadStacksOnceTheLogIsFull() throws Exception {
        ShadowChoreographer.setPaused(true);
        STCFrameChecker.getInstance().setLogFileSize(8).setLogPrint(true).setFrameThreshold(5).start();
        File dir = new File(Environment.getExternalStorageDirectory(), "frame-performance-log");

        String text = "";
        for (int i = 0; i < 40 && !text.contains("DropCounts"); i++) {
            Frames.next(16);
            // The collector samples the main thread, this one, while it sleeps here.
            Thread.sleep(150);
            Frames.next(200);
            File[] files = dir.listFiles();
            text = "";
            for (int f = 0; files != null && f < files.length; f++) {
                text += new String(Files.readAllBytes(files[f].toPath()));
            }
        }

        assertTrue(text, text.contains("== STACK START ==") && text.contains("Frame Start")
                && text.contains("Frame End"));
        // The sleeping main thread is this test, so its method must appear in the stacks after
        // "DropCounts".
        assertTrue(text, text.indexOf(getClass().getName() + ".dropsAre", text.indexOf("DropCounts")) > 0);
    }
}
