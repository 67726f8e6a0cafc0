/*
 * Checks LEB128Util's signed and unsigned 32-bit encodings against known byte sequences and
 * round-trips edge values through them. The helpers write into a ByteArrayOutputStream through a
 * byte sink. They read back through an Iterator of boxed bytes, one next call per byte.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.heap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class LEB128UtilTest {

    private static byte[] signed(int value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LEB128Util.putI32(out::write, value);
        return out.toByteArray();
    }

    private static byte[] unsigned(int value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LEB128Util.putU32(out::write, value);
        return out.toByteArray();
    }

    private static Iterator<Byte> bytes(byte[] b) {
        Byte[] boxed = new Byte[b.length];
        for (int i = 0; i < b.length; i++) {
            boxed[i] = b[i];
        }
        return List.of(boxed).iterator();
    }

    @Test
    void signedAndUnsignedEncodings() {
        assertArrayEquals(new byte[]{0x7f}, signed(-1));
        // 64 has bit 6 set, which in a single byte would read as negative, so a second byte 0x00
        // carries the sign; 63 and -64 each fit in one byte.
        assertArrayEquals(new byte[]{(byte) 0xc0, 0x00}, signed(64));
        assertArrayEquals(new byte[]{0x3f}, signed(63));
        assertArrayEquals(new byte[]{0x40}, signed(-64));
        assertArrayEquals(new byte[]{0x00}, unsigned(0));
        // 300 is 0b100101100: its low seven bits 0x2c with the continuation bit give 0xac, and the
        // rest, 2, follows.
        assertArrayEquals(new byte[]{(byte) 0xac, 0x02}, unsigned(300));
        // -1 is encoded as the unsigned 0xffffffff: four full seven-bit groups, then the last four
        // bits as 0x0f.
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x0f}, unsigned(-1));
    }

    @Test
    void edgeValuesRoundTrip() {
        for (int value : new int[]{0, 1, -1, 63, 64, -64, -65, 127, 128, Integer.MAX_VALUE, Integer.MIN_VALUE}) {
            assertEquals(value, LEB128Util.getI32(bytes(signed(value))::next), "signed " + value);
            assertEquals(value, LEB128Util.getU32(bytes(unsigned(value))::next), "unsigned " + value);
        }
        // 32 bits need five seven-bit groups, the most any int takes.
        assertEquals(5, signed(Integer.MIN_VALUE).length);
    }
}
