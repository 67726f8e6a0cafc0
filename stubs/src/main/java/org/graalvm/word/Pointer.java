// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.word;

/** An address with the operations to read and write the memory it points to. */
public interface Pointer extends UnsignedWord, PointerBase {
    Pointer add(int val);

    Pointer subtract(int val);

    long readLong(int offset);

    long readLong(int offset, LocationIdentity locationIdentity);

    <T extends WordBase> T readWordVolatile(int offset, LocationIdentity locationIdentity);

    void writeWordVolatile(int offset, WordBase val);

    int readInt(WordBase offset, LocationIdentity locationIdentity);

    short readShort(WordBase offset, LocationIdentity locationIdentity);

    boolean logicCompareAndSwapInt(WordBase offset, int expectedValue, int newValue, LocationIdentity locationIdentity);

    boolean logicCompareAndSwapWord(int offset, WordBase expectedValue, WordBase newValue, LocationIdentity locationIdentity);

    default Object isNonNull() {
        return null;
    }

    default void writeByte(int arg0, byte arg1) {
    }

    default byte readByte(int arg0) {
        return 0;
    }

    default int readInt(int arg0) {
        return 0;
    }

    default void writeInt(int arg0, int arg1) {
    }

    default ComparableWord readWord(int arg0, Object arg1) {
        return null;
    }

    default short readShort(Object arg0, Object arg1) {
        return 0;
    }

    default int readInt(Object arg0, Object arg1) {
        return 0;
    }

    default boolean logicCompareAndSwapInt(Object arg0, int arg1, int arg2, Object arg3) {
        return false;
    }
}
