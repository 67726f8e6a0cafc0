/*
 * Checks that positions formatted by ProfilingSupport, joined with its frame separator, split back
 * into the same frames and parse into method id and bci pairs. It also checks that a frame without
 * a colon, or with a method part that is not a number, throws.
 */
package com.oracle.svm.enterprise.profiling;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.graalvm.collections.Pair;
import org.junit.jupiter.api.Test;

/** A call stack is encoded as "method:bci" frames joined by "<", and read back frame by frame. */
class ProfilingSupportTest {

    @Test
    void encodedFramesReadBackAsMethodAndBci() {
        String stack = String.join(ProfilingSupport.frameSeparator, ProfilingSupport.formatPosition(12, 5), ProfilingSupport.formatPosition(3, 0));
        assertEquals("12:5<3:0", stack);
        String[] frames = ProfilingSupport.splitFrames(stack);
        assertArrayEquals(new String[]{"12:5", "3:0"}, frames);
        assertEquals(Pair.create(12, 5), ProfilingSupport.parsePosition(frames[0]));
        assertEquals(Pair.create(3, 0), ProfilingSupport.parsePosition(frames[1]));
    }

    @Test
    void framesThatAreNotMethodAndBciAreRefused() {
        // Without a colon there is no second part, so indexing it throws instead of giving a
        // default bci.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> ProfilingSupport.parsePosition("12"));
        // A method part that is not a number fails in integer parsing.
        assertThrows(NumberFormatException.class, () -> ProfilingSupport.parsePosition("m:5"));
    }
}
