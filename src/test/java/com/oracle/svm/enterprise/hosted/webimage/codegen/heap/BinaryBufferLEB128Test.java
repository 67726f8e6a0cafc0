/*
 * Checks how BinaryBufferLEB128 encodes each primitive: ints, shorts and chars as LEB128, longs as
 * two LEB128 halves, and floats and doubles as raw little-endian IEEE 754 bytes.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.heap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class BinaryBufferLEB128Test {

    @Test
    void intsLongsCharsAsLEB128FloatsRawLittleEndian() {
        BinaryBufferLEB128 buffer = new BinaryBufferLEB128(0);
        buffer.putInt(-1);
        // 0x1_0000_0005 splits into a low half 5 and a high half 1, written low first as 0x05 then
        // 0x01.
        buffer.putLong(0x1_0000_0005L);
        // 255 needs two bytes: the low seven bits 0x7f with the continuation bit set, giving 0xff,
        // then 1.
        buffer.putChar('\u00ff');
        buffer.putShort((short) -2);
        // 1.0f has the bits 0x3f800000 and -2.0 has 0xc000000000000000, each written lowest byte
        // first.
        buffer.putFloat(1.0f);
        buffer.putDouble(-2.0);
        assertArrayEquals(new byte[]{
                        0x7f,
                        0x05, 0x01,
                        (byte) 0xff, 0x01,
                        0x7e,
                        0x00, 0x00, (byte) 0x80, 0x3f,
                        0, 0, 0, 0, 0, 0, 0, (byte) 0xc0}, buffer.toByteArray());
    }

    @Test
    void negativeLongTakesSignedHalves() {
        BinaryBufferLEB128 buffer = new BinaryBufferLEB128(0);
        // The low half 0xfffffffe read as a signed int is -2, giving 0x7e, and the high half -1
        // gives 0x7f.
        buffer.putLong(-2L);
        assertArrayEquals(new byte[]{0x7e, 0x7f}, buffer.toByteArray());
    }
}
