// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common;

/** Arithmetic helpers. */
public final class NumUtil {
    private NumUtil() {
    }

    /** The absolute value; Long.MIN_VALUE stays as it is. */
    public static long unsafeAbs(long value) {
        return Math.abs(value);
    }

    public static Object roundUp(int arg0, int arg1) {
        return null;
    }

    public static boolean isUnsignedPowerOf2(int arg0) {
        return false;
    }

    public static boolean absOverflows(Object arg0, Object arg1) {
        return false;
    }

    public static Object safeAbs(Object arg0, Object arg1) {
        return null;
    }

    public static int safeToInt(Object arg0) {
        return 0;
    }
}
