// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.util;

/** Checks that array copies use. */
public final class ArrayUtil {

    private ArrayUtil() {
    }

    /** Throws when a copy of the length from the source position to the destination position leaves either array. */
    public static void boundsCheckInSnippet(Object src, int srcPos, Object dest, int destPos, int length) {
        if (srcPos < 0 || destPos < 0 || length < 0 || srcPos > java.lang.reflect.Array.getLength(src) - length ||
                        destPos > java.lang.reflect.Array.getLength(dest) - length) {
            throw new ArrayIndexOutOfBoundsException("copy of " + length + " elements from " + srcPos + " to " + destPos + " is out of bounds");
        }
    }
}
