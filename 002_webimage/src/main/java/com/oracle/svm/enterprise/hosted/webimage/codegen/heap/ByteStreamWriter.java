/*
 * Serializes primitive values into a growable in-memory byte stream. Ints and shorts go through
 * Leb128Codec's signed encoder and chars through its unsigned one. Longs are written as two such
 * ints, low word first. Floats and doubles are written as raw bits in little-endian byte order.
 * getPosition reports how many bytes have been written, and toByteArray returns them.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.heap;

import java.io.ByteArrayOutputStream;

/**
 * Writes information into a byte buffer.
 */
public class ByteStreamWriter implements BinaryOutput {

    private final ByteArrayOutputStream buffer;

    public ByteStreamWriter(int numBytes) {
        // The initial capacity is half the hint, for example 1000 gives 500. The stream grows as
        // needed beyond that.
        buffer = new ByteArrayOutputStream(numBytes / 2);
    }

    /**
     * Returns an array that contains the written bytes.
     */
    @Override
    public byte[] toByteArray() {
        return buffer.toByteArray();
    }

    /**
     * Returns the current number of bytes written.
     */
    @Override
    public int getPosition() {
        return buffer.size();
    }

    @Override
    public void writeByte(byte b) {
        buffer.write(b);
    }

    @Override
    public void writeBytes(byte[] b) {
        buffer.write(b, 0, b.length);
    }

    @Override
    public void writeInt(int i) {
        Leb128Codec.encodeSigned(buffer::write, i);
    }

    @Override
    public void writeLong(long l) {
        int low = (int) l;
        // The cast keeps the lower 32 bits and the shift takes the upper 32 bits. For example,
        // 0x1_0000_0002 gives low 2 and high 1.
        int high = (int) (l >> 32);
        writeInt(low);
        writeInt(high);
    }

    @Override
    public void writeFloat(float f) {
        int i = Float.floatToRawIntBits(f);
        // Bytes are written least significant first. For example, 1.0f has bits 0x3F800000 and is
        // written as 00 00 80 3F.
        writeByte((byte) (i & 0xff));
        writeByte((byte) ((i >> 8) & 0xff));
        writeByte((byte) ((i >> 16) & 0xff));
        writeByte((byte) ((i >> 24) & 0xff));
    }

    @Override
    public void writeDouble(double d) {
        long l = Double.doubleToRawLongBits(d);

        writeByte((byte) (l & 0xff));
        writeByte((byte) ((l >> 8) & 0xff));
        writeByte((byte) ((l >> 16) & 0xff));
        writeByte((byte) ((l >> 24) & 0xff));
        writeByte((byte) ((l >> 32) & 0xff));
        writeByte((byte) ((l >> 40) & 0xff));
        writeByte((byte) ((l >> 48) & 0xff));
        writeByte((byte) ((l >> 56) & 0xff));
    }

    @Override
    public void writeShort(short s) {
        // The short is sign-extended to int, so -1 is encoded the same way as the int -1.
        writeInt(s);
    }

    @Override
    public void writeChar(char c) {
        // A char is zero-extended and encoded unsigned, so 0xFFFF is treated as 65535.
        Leb128Codec.encodeUnsigned(buffer::write, c);
    }
}
