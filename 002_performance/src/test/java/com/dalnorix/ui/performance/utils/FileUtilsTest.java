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
    public void formatTimeFormatsANumberAndGivesBackTextThatIsNoNumber() {
        String time = FileUtils.formatTime("1500");
        assertTrue(time, time.matches("\\d{2}:\\d{2}:01:\\d+"));
        assertEquals("soon", FileUtils.formatTime("soon"));
    }
}
