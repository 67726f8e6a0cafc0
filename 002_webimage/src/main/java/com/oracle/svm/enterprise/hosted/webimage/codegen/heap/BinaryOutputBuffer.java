/*
 * Implements BinaryOutput over a fixed-size byte array wrapped in a little-endian ByteBuffer.
 * Every write advances the buffer position, and toByteArray returns only the bytes written so far.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.heap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Simple little-endian byte buffer via java.nio.
 */
public class BinaryOutputBuffer implements BinaryOutput {

    private final byte[] bytes;

    private final ByteBuffer buffer;

    /**
     * Capacity is fixed here; writing more than numBytes makes ByteBuffer throw
     * BufferOverflowException.
     */
    public BinaryOutputBuffer(int numBytes) {
        bytes = new byte[numBytes];
        buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public byte[] toByteArray() {
        // Copies only the written prefix, so unused capacity is never returned.
        byte[] buf = new byte[buffer.position()];
        System.arraycopy(bytes, 0, buf, 0, buf.length);
        return buf;
    }

    @Override
    public int getPosition() {
        return buffer.position();
    }

    @Override
    public void writeByte(byte b) {
        buffer.put(b);
    }

    @Override
    public void writeBytes(byte[] b) {
        buffer.put(b);
    }

    @Override
    public void writeInt(int i) {
        buffer.putInt(i);
    }

    @Override
    public void writeLong(long l) {
        // Writing the low int before the high int, each little-endian, gives the same eight bytes
        // as a little-endian long; for example, 0x0000000100000002L writes 2 and then 1.
        int lower = (int) l;
        int upper = (int) (l >> 32);
        writeInt(lower);
        writeInt(upper);
    }

    @Override
    public void writeFloat(float f) {
        buffer.putFloat(f);
    }

    @Override
    public void writeDouble(double d) {
        buffer.putDouble(d);
    }

    @Override
    public void writeShort(short s) {
        buffer.putShort(s);
    }

    @Override
    public void writeChar(char c) {
        buffer.putChar(c);
    }
}
