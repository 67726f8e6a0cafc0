// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.word;

/** An address with the operations to read and write the memory it points to. */
public interface Pointer extends UnsignedWord, PointerBase {
    @Override
    Pointer add(UnsignedWord val);

    @Override
    Pointer add(int val);

    @Override
    Pointer subtract(UnsignedWord val);

    @Override
    Pointer subtract(int val);

    @Override
    Pointer and(UnsignedWord val);

    @Override
    Pointer and(int val);

    Object toObject();

    byte readByte(int offset);

    short readShort(int offset);

    short readShort(int offset, LocationIdentity locationIdentity);

    short readShort(WordBase offset, LocationIdentity locationIdentity);

    int readInt(int offset);

    int readInt(WordBase offset, LocationIdentity locationIdentity);

    long readLong(int offset);

    long readLong(int offset, LocationIdentity locationIdentity);

    long readLong(WordBase offset, LocationIdentity locationIdentity);

    float readFloat(int offset);

    double readDouble(int offset);

    <T extends WordBase> T readWord(int offset);

    <T extends WordBase> T readWord(int offset, LocationIdentity locationIdentity);

    <T extends WordBase> T readWordVolatile(int offset, LocationIdentity locationIdentity);

    void writeByte(int offset, byte val);

    void writeShort(int offset, short val);

    void writeShort(int offset, short val, LocationIdentity locationIdentity);

    void writeInt(int offset, int val);

    void writeLong(int offset, long val);

    void writeFloat(int offset, float val);

    void writeDouble(int offset, double val);

    void writeWord(int offset, WordBase val, LocationIdentity locationIdentity);

    void writeWordVolatile(int offset, WordBase val);

    boolean logicCompareAndSwapInt(WordBase offset, int expectedValue, int newValue, LocationIdentity locationIdentity);

    boolean logicCompareAndSwapWord(int offset, WordBase expectedValue, WordBase newValue, LocationIdentity locationIdentity);
}
