// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common.type;

/** The stamp of floating-point values of a bit width, between two bounds. */
public class FloatStamp extends Stamp {
    private final int bits;
    private final double lowerBound;
    private final double upperBound;
    private final boolean nonNaN;

    public FloatStamp() {
        this(64, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, false);
    }

    private FloatStamp(int bits, double lowerBound, double upperBound, boolean nonNaN) {
        this.bits = bits;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.nonNaN = nonNaN;
    }

    public int getBits() {
        return bits;
    }

    public double lowerBound() {
        return lowerBound;
    }

    public double upperBound() {
        return upperBound;
    }

    public boolean isNonNaN() {
        return nonNaN;
    }

    public static FloatStamp create(int bits, double lowerBound, double upperBound, boolean nonNaN) {
        return new FloatStamp(bits, lowerBound, upperBound, nonNaN);
    }
}
