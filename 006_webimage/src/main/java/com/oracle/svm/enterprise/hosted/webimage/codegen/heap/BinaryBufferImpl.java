/*
 * Fixed-capacity, little-endian writer over a preallocated array wrapped by a ByteBuffer;
 * toByteArray copies out only the bytes written so far.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.heap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BinaryBufferImpl implements BinaryBuffer {

    private final byte[] bytes;

    private final ByteBuffer bb;

    /**
     * Capacity is fixed at numBytes, so writing past it makes ByteBuffer throw
     * BufferOverflowException.
     */
    public BinaryBufferImpl(int numBytes) {
        this.bytes = new byte[numBytes];
        this.bb = ByteBuffer.wrap(bytes);
        this.bb.order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public byte[] toByteArray() {
        // The buffer position counts the bytes written, so unused capacity is trimmed off.
        byte[] b = new byte[bb.position()];
        System.arraycopy(bytes, 0, b, 0, b.length);
        return b;
    }

    @Override
    public int size() {
        return bb.position();
    }

    @Override
    public void put(byte b) {
        bb.put(b);
    }

    @Override
    public void putBytes(byte[] b) {
        bb.put(b);
    }

    @Override
    public void putInt(int i) {
        bb.putInt(i);
    }

    @Override
    public void putLong(long l) {
        // Low word first: with little-endian ints this gives the same bytes as an 8-byte
        // little-endian long, e.g. 0x100000002L becomes 02 00 00 00 01 00 00 00.
        int lo = (int) l;
        int hi = (int) (l >> 32);
        putInt(lo);
        putInt(hi);
    }

    @Override
    public void putFloat(float f) {
        bb.putFloat(f);
    }

    @Override
    public void putDouble(double d) {
        bb.putDouble(d);
    }

    @Override
    public void putShort(short s) {
        bb.putShort(s);
    }

    @Override
    public void putChar(char c) {
        bb.putChar(c);
    }
}
