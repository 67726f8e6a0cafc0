/*
 * Sends long doubles through the 80-bit and 128-bit converters and checks the bytes that result
 * and the interop view of the values read back. Each round trip serializes the to-native result
 * into a buffer and then decodes that same buffer with the from-native node.
 */
package com.oracle.truffle.nfi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.nfi.api.SerializableLibrary;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/** Long doubles through the conversion nodes: a number to native bytes and the bytes back. */
class LongDoubleUtilTest {

    /**
     * Uncached library instances are used because the tests call them directly, with no node tree
     * to hold cached ones.
     */
    private static final InteropLibrary INTEROP = LibraryFactory.resolve(InteropLibrary.class).getUncached();
    private static final SerializableLibrary SERIALIZE = LibraryFactory.resolve(SerializableLibrary.class).getUncached();

    /** Converts the number to native through the node of the type, and reads it back. */
    private static Object roundTrip(ConvertTypeNode toNative, ConvertTypeNode fromNative, Object number, ByteBuffer buffer) throws Exception {
        // The buffer's position is left where serialize leaves it, and the from-native node reads
        // from that same buffer object.
        SERIALIZE.serialize(toNative.execute(null, number), buffer);
        return fromNative.execute(null, buffer);
    }

    @Test
    void fp80RoundTrip() throws Exception {
        ConvertTypeNode toNative = SimpleTypeCachedStateFactory.ToFP80Factory.getInstance().createNode();
        ConvertTypeNode fromNative = SimpleTypeCachedStateFactory.FromFP80Factory.getInstance().createNode();
        // Ten bytes is the size of the x87 extended format.
        ByteBuffer buffer = ByteBuffer.allocate(10);
        Object value = roundTrip(toNative, fromNative, 1.5, buffer);
        // x87 layout: significand 0xC000000000000000 with its integer bit, then exponent 0x3FFF.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, (byte) 0xC0, (byte) 0xFF, 0x3F}, buffer.array());
        assertEquals(1.5, INTEROP.asDouble(value));
        // 1.5 has a fractional part, so the value reports that it does not fit a long and asLong
        // throws.
        assertFalse(INTEROP.fitsInLong(value));
        assertThrows(UnsupportedMessageException.class, () -> INTEROP.asLong(value));
    }

    @Test
    void fp80KeepsEveryLongExactly() throws Exception {
        ConvertTypeNode toNative = SimpleTypeCachedStateFactory.ToFP80Factory.getInstance().createNode();
        ConvertTypeNode fromNative = SimpleTypeCachedStateFactory.FromFP80Factory.getInstance().createNode();
        // The 80-bit format has a 64-bit significand, so even Long.MAX_VALUE and Long.MIN_VALUE
        // come back exactly, which a double could not do.
        for (long n : new long[]{Long.MAX_VALUE, Long.MIN_VALUE, -3, 0}) {
            Object value = roundTrip(toNative, fromNative, n, ByteBuffer.allocate(10));
            assertTrue(INTEROP.fitsInLong(value));
            assertEquals(n, INTEROP.asLong(value));
        }
        // Exactness does not widen the narrower checks: Long.MAX_VALUE still fits neither an int
        // nor a float.
        Object big = roundTrip(toNative, fromNative, Long.MAX_VALUE, ByteBuffer.allocate(10));
        assertFalse(INTEROP.fitsInInt(big));
        assertFalse(INTEROP.fitsInFloat(big));
    }

    @Test
    void fp128RoundTripOfDoubles() throws Exception {
        ConvertTypeNode toNative = SimpleTypeCachedStateFactory.ToFP128Factory.getInstance().createNode();
        ConvertTypeNode fromNative = SimpleTypeCachedStateFactory.FromFP128Factory.getInstance().createNode();
        // The values cover a negative number with a fraction, the smallest subnormal, the largest
        // finite double and an infinity, each of which must come back unchanged.
        for (double d : new double[]{-2.75, Double.MIN_VALUE, Double.MAX_VALUE, Double.NEGATIVE_INFINITY}) {
            Object value = roundTrip(toNative, fromNative, d, ByteBuffer.allocate(16));
            assertEquals(d, INTEROP.asDouble(value));
        }
        // Only NaN-ness is checked, because no particular NaN bit pattern is expected.
        assertTrue(Double.isNaN(INTEROP.asDouble(roundTrip(toNative, fromNative, Double.NaN, ByteBuffer.allocate(16)))));
        ByteBuffer one = ByteBuffer.allocate(16);
        // A long argument is accepted too; 1L yields the same bytes as the number one.
        roundTrip(toNative, fromNative, 1L, one);
        // IEEE binary128: exponent 0x3FFF in the two top bytes, all fraction bits zero.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFF, 0x3F}, one.array());
    }

    @Test
    void unreadableBufferIsNoNumber() throws Exception {
        // A 4-byte buffer is too short for the 10 bytes of an 80-bit value, so the result is not a
        // number and asDouble throws.
        Object value = SimpleTypeCachedStateFactory.FromFP80Factory.getInstance().createNode().execute(null, ByteBuffer.allocate(4));
        assertFalse(INTEROP.isNumber(value));
        assertThrows(UnsupportedMessageException.class, () -> INTEROP.asDouble(value));
    }
}
