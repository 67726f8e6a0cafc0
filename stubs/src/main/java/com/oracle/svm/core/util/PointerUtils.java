// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.util;

import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

/** Arithmetic on pointers. */
public final class PointerUtils {
    private PointerUtils() {
    }

    /** The pointer rounded up to a multiple of the alignment. */
    @SuppressWarnings("unchecked")
    public static <T extends Pointer> T roundUp(Pointer ptr, UnsignedWord alignment) {
        UnsignedWord remainder = ptr.unsignedRemainder(alignment);
        return (T) (remainder.equal(0) ? ptr : ptr.add(alignment.subtract(remainder)));
    }

    public static boolean isAMultiple(Pointer ptr, UnsignedWord alignment) {
        return ptr.unsignedRemainder(alignment).equal(0);
    }

    public static <T extends Pointer> T max(T x, T y) {
        return x.aboveOrEqual(y) ? x : y;
    }

    public static <T extends Pointer> T min(T x, T y) {
        return x.belowOrEqual(y) ? x : y;
    }
}
