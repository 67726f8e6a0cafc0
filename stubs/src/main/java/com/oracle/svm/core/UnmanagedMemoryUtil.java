// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

/** Fills and copies of memory outside the heap; the compiler replaces the calls with its own code. */
public final class UnmanagedMemoryUtil {
    private UnmanagedMemoryUtil() {
    }

    /** Sets size bytes from the address on to value. */
    public static void fill(org.graalvm.word.Pointer to, org.graalvm.word.UnsignedWord size, byte value) {
        // Throws in this stub; the builder's fill writes the bytes.
        throw new UnsupportedOperationException("unmanaged memory exists only in a built image");
    }
}
