/*
 * Byte sink that heap constants are written into one primitive at a time, then copied out whole.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.heap;

public interface BinaryBuffer {
    byte[] toByteArray();

    int size();

    void put(byte b);

    void putBytes(byte[] b);

    void putInt(int i);

    void putLong(long l);

    void putFloat(float f);

    void putDouble(double d);

    void putShort(short s);

    void putChar(char c);
}
