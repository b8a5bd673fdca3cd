/*
 * Checks that setCatchedBufferSize sizes StackMinitor's catched buffer in kilobytes and ignores 0.
 * It also checks that setLogPrint decides whether ZLog writes anything. The buffer test swaps in a
 * counting dumper to see exactly when the buffer fills.
 */
package com.dalnorix.ui.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.dalnorix.ui.performance.io.buffer.CatchedBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LogSettingsTest {

    @Test
    public void theCatchedBufferFillsAtTheSizeSetInKilobytesAndNonPositiveSizesAreIgnored() throws Exception {
        StackMinitor minitor = new StackMinitor();
        minitor.setCatchedBufferSize(2);
        // The 0 is ignored, so the size stays at 2 KB, which is 2048 chars.
        minitor.setCatchedBufferSize(0);
        Field field = StackMinitor.class.getDeclaredField("catchedBuffer");
        field.setAccessible(true);
        CatchedBuffer buffer = (CatchedBuffer) field.get(minitor);
        final int[] dumps = {0};
        // StackDumper is an inner class, so it is made through the StackMinitor instance. This one
        // only counts its calls.
        buffer.setDumper(minitor.new StackDumper() {
            @Override
            public void dump() {
                dumps[0]++;
            }
        });

        char[] almostFull = new char[2 * 1024 - 1];
        Arrays.fill(almostFull, 'x');
        buffer.write(new String(almostFull));
        assertEquals(0, dumps[0]);
        // The 2048th char reaches the size and calls the dumper once.
        buffer.write("x");
        assertEquals(1, dumps[0]);
    }

    @Test
    public void setLogPrintSwitchesTheLibrarysLogOffAndOn() {
        STCFrameChecker checker = STCFrameChecker.getInstance();
        // A refused threshold is logged through ZLog.
        checker.setLogPrint(false).setFrameThreshold(0);
        // With logging off, the refusal leaves no ZLog entry.
        assertTrue(ShadowLog.getLogsForTag("ZLog").isEmpty());

        checker.setLogPrint(true).setFrameThreshold(0);
        assertEquals(1, ShadowLog.getLogsForTag("ZLog").size());
        // ZLog.e writes at error level under its own "ZLog" tag.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("ZLog").get(0).type);
    }
}
