package com.normerel.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The undo/redo history rules: the cursor moves, a new entry after undo drops the redo tail, and
 * the oldest entries go past the capacity.
 */
public class LimitedQueuePositionedTest {

    @Test
    public void cursorRedoTailAndEviction() {
        LimitedQueuePositioned<String> queue = new LimitedQueuePositioned<>(3);
        assertTrue(queue.isEmpty());
        assertFalse(queue.hasPrevious());
        assertFalse(queue.hasNext());

        queue.add("a");
        queue.add("b");
        queue.add("c");
        assertFalse(queue.hasNext());
        assertEquals("b", queue.previous());
        assertEquals("a", queue.previous());
        assertFalse(queue.hasPrevious());
        assertEquals("b", queue.next());
        assertTrue(queue.hasNext());

        // Adding after an undo drops "c", the entry after the cursor.
        queue.add("d");
        assertEquals(Arrays.asList("a", "b", "d"), queue);
        assertFalse(queue.hasNext());

        // Past the capacity the oldest goes and the cursor stays on the newest.
        queue.add("e");
        assertEquals(Arrays.asList("b", "d", "e"), queue);
        assertFalse(queue.hasNext());
        assertEquals("d", queue.previous());
        assertEquals("b", queue.previous());
        assertFalse(queue.hasPrevious());
    }
}
