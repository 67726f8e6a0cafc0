// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

/** Fills and copies of memory outside the heap; the compiler replaces the calls with its own code. */
public final class UnmanagedMemoryUtil {
    private UnmanagedMemoryUtil() {
    }
}
