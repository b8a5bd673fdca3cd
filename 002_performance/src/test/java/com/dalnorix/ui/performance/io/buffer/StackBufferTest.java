/*
 * Checks the buffers that hold stack text. A full buffer with no dumper set empties itself, and
 * coverBuffer moves entries from one buffer into another. Copies made by copy and deepCopyList do
 * not share lists with their source, and deepCopyList does not share arrays either.
 */
package com.dalnorix.ui.performance.io.buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StackBufferTest {

    @Test
    public void fullBuffersWithoutADumperDropAllTheyHold() {
        for (StackBufferImpl buffer : new StackBufferImpl[]{new CollectBuffer(10), new CatchedBuffer(10)}) {
            buffer.write("12345");
            assertEquals(5, buffer.getBufferSize());
            buffer.write("6789");
            assertEquals(9, buffer.getBufferSize());
            // 5 + 4 + 1 reaches the size of 10, and with no dumper set everything held is dropped.
            buffer.write("0");
            assertEquals(0, buffer.getBufferSize());
            assertTrue(buffer.getList().isEmpty());
        }
    }

    @Test
    public void coverBufferMovesTheSourceEntriesAfterTheDestinationsAndEmptiesTheSource() {
        CatchedBuffer dst = new CatchedBuffer(100);
        dst.write("head");
        CollectBuffer src = new CollectBuffer(100);
        src.write("abc");
        src.write("de");

        StackBufferImpl.coverBuffer(dst, src);

        assertEquals(Arrays.asList("head", "abc", "de"), texts(dst.getList()));
        // Sizes add up: the 4 bytes of "head" plus the 3 and 2 moved from the source give 9.
        assertEquals(9, dst.getBufferSize());
        assertTrue(src.getList().isEmpty());
        assertEquals(0, src.getBufferSize());

        // A source whose text reaches the destination's size in fewer entries than that.
        CatchedBuffer small = new CatchedBuffer(10);
        src.write("abcdefghijkl");
        StackBufferImpl.coverBuffer(small, src);
        // The 12-byte entry is kept even though it passes the 10-byte size, so moving entries does
        // not empty a full buffer the way write does.
        assertEquals(Arrays.asList("abcdefghijkl"), texts(small.getList()));
        assertTrue(src.getList().isEmpty());
    }

    @Test
    public void copiesHoldTheEntriesInListsOfTheirOwn() {
        CollectBuffer buffer = new CollectBuffer(100);
        buffer.write("abc");
        StackBufferImpl copy = (StackBufferImpl) buffer.copy();
        buffer.write("de");
        // The copy keeps only "abc", so the later write to the buffer does not reach it.
        assertEquals(Arrays.asList("abc"), texts(copy.getList()));

        List<byte[]> deepCopy = StackBufferImpl.deepCopyList(buffer.getList());
        assertNotSame(buffer.getList(), deepCopy);
        assertEquals(2, deepCopy.size());
        // Each array is a new one with equal bytes, so changing an entry in one list leaves the
        // other list unchanged.
        assertNotSame(buffer.getList().get(0), deepCopy.get(0));
        assertArrayEquals(buffer.getList().get(0), deepCopy.get(0));
        assertArrayEquals(buffer.getList().get(1), deepCopy.get(1));
    }

    private static List<String> texts(List<byte[]> entries) {
        List<String> texts = new ArrayList<>();
        for (byte[] entry : entries) texts.add(new String(entry));
        return texts;
    }
}
