/*
 * Sequential writer of primitive values used to build heap records; getPosition reports the bytes
 * written and toByteArray returns them.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.heap;

public interface BinaryOutput {

    byte[] toByteArray();

    int getPosition();

    void writeByte(byte b);

    void writeBytes(byte[] b);

    void writeInt(int i);

    void writeLong(long l);

    void writeFloat(float f);

    void writeDouble(double d);

    void writeShort(short s);

    void writeChar(char c);
}
