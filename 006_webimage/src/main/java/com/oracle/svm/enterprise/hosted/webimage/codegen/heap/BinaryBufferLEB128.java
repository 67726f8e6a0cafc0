/*
 * Variable-length writer that appends to a growing in-memory stream: ints, shorts and chars go
 * through LEB128Util, while floats and doubles are written as fixed raw bytes.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.heap;

import java.io.ByteArrayOutputStream;

public class BinaryBufferLEB128 implements BinaryBuffer {

    private final ByteArrayOutputStream os;

    public BinaryBufferLEB128(int numBytes) {
        // The stream grows on demand, so half of numBytes is only a starting capacity and never
        // limits the output.
        this.os = new ByteArrayOutputStream(numBytes / 2);
    }

    @Override
    public byte[] toByteArray() {
        return os.toByteArray();
    }

    @Override
    public int size() {
        return os.size();
    }

    @Override
    public void put(byte b) {
        os.write(b);
    }

    @Override
    public void putBytes(byte[] b) {
        os.write(b, 0, b.length);
    }

    @Override
    public void putInt(int i) {
        LEB128Util.putI32(os::write, i);
    }

    @Override
    public void putLong(long l) {
        // A long is written as two separate putInt calls, low word first, e.g. 5L writes 5 and
        // then 0, so the reader must decode two ints.
        int lo = (int) l;
        int hi = (int) (l >> 32);
        putInt(lo);
        putInt(hi);
    }

    @Override
    public void putFloat(float f) {
        // Raw bits, not LEB128 encoded, in little endian order
        int raw = Float.floatToRawIntBits(f);

        put((byte) (raw & 0xFF));
        put((byte) ((raw >> 8) & 0xFF));
        put((byte) ((raw >> 16) & 0xFF));
        put((byte) ((raw >> 24) & 0xFF));
    }

    @Override
    public void putDouble(double d) {
        // Raw bits, not LEB128 encoded, in little endian order
        long raw = Double.doubleToRawLongBits(d);

        put((byte) (raw & 0xFFL));
        put((byte) ((raw >> 8) & 0xFFL));
        put((byte) ((raw >> 16) & 0xFFL));
        put((byte) ((raw >> 24) & 0xFFL));
        put((byte) ((raw >> 32) & 0xFFL));
        put((byte) ((raw >> 40) & 0xFFL));
        put((byte) ((raw >> 48) & 0xFFL));
        put((byte) ((raw >> 56) & 0xFFL));
    }

    @Override
    public void putShort(short s) {
        // The short is sign-extended to int and shares the putInt encoding, so (short) -1 is
        // written the same as -1.
        putInt(s);
    }

    @Override
    public void putChar(char c) {
        // A char is unsigned, so it takes the unsigned 32-bit path instead of the signed one in
        // putInt.
        LEB128Util.putU32(os::write, c);
    }

}
