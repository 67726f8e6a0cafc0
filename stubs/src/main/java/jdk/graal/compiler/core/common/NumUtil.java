// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common;

/** Arithmetic helpers. */
public final class NumUtil {
    private NumUtil() {
    }

    /** The absolute value; Long.MIN_VALUE stays as it is. */
    /** Whether the value fits in an int. */
    public static boolean isInt(long value) {
        return (int) value == value;
    }

    public static long unsafeAbs(long value) {
        return Math.abs(value);
    }

    /** The smallest multiple of the unit that is at least the number. */
    public static int roundUp(int number, int unit) {
        return (number + unit - 1) / unit * unit;
    }

    public static long roundUp(long number, long unit) {
        return (number + unit - 1) / unit * unit;
    }

    /**
     * Always false here; the compiler's gives true for a power of two such as 8.
     */
    public static boolean isUnsignedPowerOf2(int arg0) {
        return false;
    }

    /** Whether the absolute value of the stride does not fit in a long. */
    public static boolean absOverflows(long value, Object node) {
        return value == Long.MIN_VALUE;
    }

    /** The absolute value of the stride, which must not overflow. */
    public static long safeAbs(long value, Object node) {
        return Math.absExact(value);
    }

    /** Whether the array has one of the lengths; meant for asserts. */
    public static boolean assertArrayLength(Object[] array, int... lengths) {
        for (int length : lengths) {
            if (array.length == length) {
                return true;
            }
        }
        throw new AssertionError("array of length " + array.length + ", expected one of " + java.util.Arrays.toString(lengths));
    }

    /** The long as an int; one that does not fit throws. */
    public static int safeToInt(long value) {
        return Math.toIntExact(value);
    }
}
