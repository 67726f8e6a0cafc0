// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common.type;

/** The stamp of integer values of a bit width. */
public final class IntegerStamp extends Stamp {
    private final int bits;

    private IntegerStamp(int bits) {
        this.bits = bits;
    }

    public static IntegerStamp create(int bits) {
        return new IntegerStamp(bits);
    }

    public int getBits() {
        return bits;
    }

    public Object upperBound() {
        return null;
    }

    public Object lowerBound() {
        return null;
    }
}
