// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

/** Copies within and between arrays of the heap; the compiler replaces the calls with its own code. */
public final class JavaMemoryUtil {
    private JavaMemoryUtil() {
    }

    /** Copies the bytes of primitive array elements, lowest address first; arrays exist only in a built image. */
    public static void copyPrimitiveArrayForward(Object fromArray, org.graalvm.word.UnsignedWord fromOffset, Object toArray, org.graalvm.word.UnsignedWord toOffset, org.graalvm.word.SignedWord size) {
        throw new UnsupportedOperationException("array element addresses exist only in a built image");
    }
}
