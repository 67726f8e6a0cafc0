/*
 * Checks how BinaryConstantData lays out memory segments placed at explicit offsets. The total
 * size runs to the end of the furthest segment and gaps are filled with zeros. A segment that
 * overlaps an existing one is refused with an AssertionError.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.heap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class BinaryConstantDataTest {

    @Test
    void gapsAreZeroFilled() {
        BinaryConstantData data = new BinaryConstantData();
        // Segments may be added out of order; the byte array follows their offsets, not the order
        // they were added.
        data.addMemorySegment(4, new byte[]{7, 8}, "second");
        data.addMemorySegment(0, new byte[]{1, 2}, "first");
        assertEquals(6, data.getTotalSize());
        assertArrayEquals(new byte[]{1, 2, 0, 0, 7, 8}, data.getByteArray());
        // With no object list set, the offset is reported as -1.
        assertEquals(-1, data.getObjectListOffset());
    }

    @Test
    void overlappingSegmentsAreRefused() {
        BinaryConstantData data = new BinaryConstantData();
        // This segment covers offsets 2, 3 and 4.
        data.addMemorySegment(2, new byte[]{1, 2, 3}, "middle");
        assertThrows(AssertionError.class, () -> data.addMemorySegment(4, new byte[]{9}, "starts inside"));
        assertThrows(AssertionError.class, () -> data.addMemorySegment(0, new byte[]{9, 9, 9}, "runs into"));
        assertThrows(AssertionError.class, () -> data.addMemorySegment(2, new byte[]{9}, "same offset"));
        // Offset 5 is just past the end of middle, so touching segments are allowed and the size
        // grows to 6.
        data.addMemorySegment(5, new byte[]{4}, "adjacent");
        assertEquals(6, data.getTotalSize());
    }
}
