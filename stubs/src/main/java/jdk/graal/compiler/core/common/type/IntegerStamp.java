// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common.type;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.code.CodeUtil;
/** The stamp of integer values of a bit width. */
public final class IntegerStamp extends Stamp {
    private final int bits;

    /** The bits set in every value, and the bits set in some. */
    private long mustBeSet;
    private long mayBeSet;

    /** The smallest and the largest value. */
    private long lowerBound = Long.MIN_VALUE;
    private long upperBound = Long.MAX_VALUE;

    /** Whether zero is one of the values. */
    private boolean canBeZero = true;

    private IntegerStamp(int bits, long mustBeSet, long mayBeSet) {
        this(bits);
        this.mustBeSet = mustBeSet;
        this.mayBeSet = mayBeSet;
    }

    private IntegerStamp(int bits) {
        this.bits = bits;
        this.mayBeSet = CodeUtil.mask(bits);
    }

    public static IntegerStamp stampForMask(int bits, long mustBeSet, long mayBeSet) {
        return new IntegerStamp(bits, mustBeSet, mayBeSet);
    }

    /** The stamp of the values from lowerBound to upperBound. */
    public static IntegerStamp create(int bits, long lowerBound, long upperBound) {
        // mustBeSet is always 0 here, unlike Graal, which also derives it from the bounds. Bounds
        // 3 to 5 give mayBeSet 7.
        long mayBeSet = lowerBound < 0 ? CodeUtil.mask(bits) : upperBound == 0 ? 0 : -1L >>> Long.numberOfLeadingZeros(upperBound);
        return create(bits, lowerBound, upperBound, 0, mayBeSet, lowerBound <= 0 && upperBound >= 0);
    }

    /** The stamp of the values from lowerBound to upperBound with the given bits and zero flag. */
    public static IntegerStamp create(int bits, long lowerBound, long upperBound, long mustBeSet, long mayBeSet, boolean canBeZero) {
        IntegerStamp stamp = new IntegerStamp(bits, mustBeSet, mayBeSet);
        stamp.lowerBound = lowerBound;
        stamp.upperBound = upperBound;
        stamp.canBeZero = canBeZero;
        return stamp;
    }

    public boolean canBeZero() {
        return canBeZero;
    }

    /** The bits of an integer stamp; 0 for another stamp. */
    public static int getBits(Stamp stamp) {
        return stamp instanceof IntegerStamp integerStamp ? integerStamp.getBits() : 0;
    }

    public long mustBeSet() {
        return mustBeSet;
    }

    public long mayBeSet() {
        return mayBeSet;
    }

    @Override
    public JavaKind getStackKind() {
        return bits > 32 ? JavaKind.Long : JavaKind.Int;
    }

    /**
     * Bounds stay at the long extremes here for any width, unlike Graal, which uses the width's
     * range.
     */
    public static IntegerStamp create(int bits) {
        return new IntegerStamp(bits);
    }

    public int getBits() {
        return bits;
    }

    public long upperBound() {
        return upperBound;
    }

    public long lowerBound() {
        return lowerBound;
    }
}
