// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.word;

import org.graalvm.word.ComparableWord;
import org.graalvm.word.LocationIdentity;
import org.graalvm.word.Pointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.SignedWord;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordBase;

/**
 * A word value and the factory of word values. At build time a word keeps its raw value and
 * computes on it; the memory a pointer points to exists only in a built image.
 */
public abstract class Word implements SignedWord, UnsignedWord, Pointer {
    private final long rawValue;

    protected Word() {
        this(0);
    }

    protected Word(long rawValue) {
        this.rawValue = rawValue;
    }

    public static <T extends PointerBase> T nullPointer() {
        throw new UnsupportedOperationException("pointers exist only in a built image");
    }

    public static <T extends PointerBase> T pointer(long val) {
        throw new UnsupportedOperationException("pointers exist only in a built image");
    }

    @SuppressWarnings("unchecked")
    public static <T extends SignedWord> T signed(long val) {
        return (T) new org.graalvm.word.impl.Word(val);
    }

    @SuppressWarnings("unchecked")
    public static <T extends UnsignedWord> T unsigned(long val) {
        return (T) new org.graalvm.word.impl.Word(val);
    }

    @Override
    public Word add(int val) {
        return new org.graalvm.word.impl.Word(rawValue + val);
    }

    @Override
    public Word subtract(int val) {
        return new org.graalvm.word.impl.Word(rawValue - val);
    }

    @Override
    public Word multiply(int val) {
        return new org.graalvm.word.impl.Word(rawValue * val);
    }

    @Override
    public Word and(int val) {
        return new org.graalvm.word.impl.Word(rawValue & val);
    }

    @Override
    public Word subtract(UnsignedWord val) {
        return new org.graalvm.word.impl.Word(rawValue - val.rawValue());
    }

    @Override
    public Word shiftLeft(int n) {
        return new org.graalvm.word.impl.Word(rawValue << n);
    }

    @Override
    public long rawValue() {
        return rawValue;
    }

    @Override
    public boolean isNull() {
        return rawValue == 0;
    }

    @Override
    public boolean isNonNull() {
        return rawValue != 0;
    }

    @Override
    public Word add(UnsignedWord val) {
        return new org.graalvm.word.impl.Word(rawValue + val.rawValue());
    }

    @Override
    public Word multiply(UnsignedWord val) {
        return new org.graalvm.word.impl.Word(rawValue * val.rawValue());
    }

    @Override
    public Word unsignedDivide(UnsignedWord val) {
        return new org.graalvm.word.impl.Word(Long.divideUnsigned(rawValue, val.rawValue()));
    }

    @Override
    public Word unsignedDivide(int val) {
        return new org.graalvm.word.impl.Word(Long.divideUnsigned(rawValue, val));
    }

    @Override
    public Word unsignedRemainder(UnsignedWord val) {
        return new org.graalvm.word.impl.Word(Long.remainderUnsigned(rawValue, val.rawValue()));
    }

    @Override
    public Word unsignedShiftRight(int n) {
        return new org.graalvm.word.impl.Word(rawValue >>> n);
    }

    @Override
    public Word and(UnsignedWord val) {
        return new org.graalvm.word.impl.Word(rawValue & val.rawValue());
    }

    @Override
    public Word or(UnsignedWord val) {
        return new org.graalvm.word.impl.Word(rawValue | val.rawValue());
    }

    @Override
    public Word not() {
        return new org.graalvm.word.impl.Word(~rawValue);
    }

    @Override
    public boolean equal(ComparableWord val) {
        return rawValue == val.rawValue();
    }

    @Override
    public boolean notEqual(ComparableWord val) {
        return rawValue != val.rawValue();
    }

    @Override
    public boolean equal(UnsignedWord val) {
        return rawValue == val.rawValue();
    }

    @Override
    public boolean equal(SignedWord val) {
        return rawValue == val.rawValue();
    }

    @Override
    public boolean equal(int val) {
        return rawValue == val;
    }

    @Override
    public boolean notEqual(UnsignedWord val) {
        return rawValue != val.rawValue();
    }

    @Override
    public boolean belowThan(UnsignedWord val) {
        return Long.compareUnsigned(rawValue, val.rawValue()) < 0;
    }

    @Override
    public boolean belowOrEqual(UnsignedWord val) {
        return Long.compareUnsigned(rawValue, val.rawValue()) <= 0;
    }

    @Override
    public boolean belowOrEqual(int val) {
        return Long.compareUnsigned(rawValue, val) <= 0;
    }

    @Override
    public boolean aboveThan(UnsignedWord val) {
        return Long.compareUnsigned(rawValue, val.rawValue()) > 0;
    }

    @Override
    public boolean aboveThan(int val) {
        return Long.compareUnsigned(rawValue, val) > 0;
    }

    @Override
    public boolean aboveOrEqual(UnsignedWord val) {
        return Long.compareUnsigned(rawValue, val.rawValue()) >= 0;
    }

    @Override
    public boolean lessThan(int val) {
        return rawValue < val;
    }

    @Override
    public boolean lessOrEqual(int val) {
        return rawValue <= val;
    }

    @Override
    public Object toObject() {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @Override
    public byte readByte(int offset) {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @Override
    public short readShort(int offset) {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @Override
    public short readShort(int offset, LocationIdentity locationIdentity) {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @Override
    public short readShort(WordBase offset, LocationIdentity locationIdentity) {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @Override
    public int readInt(int offset) {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @Override
    public int readInt(WordBase offset, LocationIdentity locationIdentity) {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @Override
    public long readLong(int offset) {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @Override
    public long readLong(int offset, LocationIdentity locationIdentity) {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @Override
    public long readLong(WordBase offset, LocationIdentity locationIdentity) {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @Override
    public float readFloat(int offset) {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @Override
    public double readDouble(int offset) {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @Override
    public <T extends WordBase> T readWord(int offset) {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @Override
    public <T extends WordBase> T readWord(int offset, LocationIdentity locationIdentity) {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @Override
    public <T extends WordBase> T readWordVolatile(int offset, LocationIdentity locationIdentity) {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @Override
    public void writeByte(int offset, byte val) {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @Override
    public void writeShort(int offset, short val) {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @Override
    public void writeShort(int offset, short val, LocationIdentity locationIdentity) {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @Override
    public void writeInt(int offset, int val) {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @Override
    public void writeLong(int offset, long val) {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @Override
    public void writeFloat(int offset, float val) {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @Override
    public void writeDouble(int offset, double val) {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @Override
    public void writeWord(int offset, WordBase val, LocationIdentity locationIdentity) {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @Override
    public void writeWordVolatile(int offset, WordBase val) {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @Override
    public boolean logicCompareAndSwapInt(WordBase offset, int expectedValue, int newValue, LocationIdentity locationIdentity) {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @Override
    public boolean logicCompareAndSwapWord(int offset, WordBase expectedValue, WordBase newValue, LocationIdentity locationIdentity) {
        throw new UnsupportedOperationException("memory exists only in a built image");
    }

    @SuppressWarnings("unchecked")
    public static <T extends WordBase> T zero() {
        return (T) new org.graalvm.word.impl.Word(0);
    }

    /** Makes sure the word types are set up before static data that holds words is made. */
    public static void ensureInitialized() {
    }

    public static Pointer objectToTrackedPointer(Object object) {
        throw new UnsupportedOperationException("pointers exist only in a built image");
    }

    public static Word objectToUntrackedPointer(Object object) {
        throw new UnsupportedOperationException("pointers exist only in a built image");
    }
}
