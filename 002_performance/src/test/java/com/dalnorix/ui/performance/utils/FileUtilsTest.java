/*
 * Checks that FileUtils names files after the current time using only digits, dashes and an
 * underscore. It also checks that formatTime turns millisecond text into a time and returns text
 * that is not a number unchanged.
 */
package com.dalnorix.ui.performance.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FileUtilsTest {

    @Test
    public void fileNamesAreTheCurrentTimeWithoutPathOrColonCharacters() {
        String name = FileUtils.createFileName();
        assertTrue(name, name.matches("\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.txt"));
    }

    @Test
    public void formatTimeGivesSecondsAndMillisAndGivesBackTextThatIsNoNumber() {
        String time = FileUtils.formatTime("1500");
        assertTrue(time, time.matches("\\d{2}:\\d{2}:01:500"));
        // A current-era time keeps its seconds and millis exactly.
        time = FileUtils.formatTime("1765612345678");
        // 1765612345678 mod 60000 is 25678, that is 25 seconds and 678 ms.
        assertTrue(time, time.endsWith(":25:678"));
        assertEquals("soon", FileUtils.formatTime("soon"));
    }
}
