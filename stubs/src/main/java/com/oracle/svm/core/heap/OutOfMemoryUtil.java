// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

/** Reports an out-of-memory error before the caller throws it. */
public final class OutOfMemoryUtil {
    private OutOfMemoryUtil() {
    }

    /** Hands back the error for the caller to throw. */
    public static OutOfMemoryError reportOutOfMemoryError(OutOfMemoryError error) {
        return error;
    }
}
