// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

/** Copies within and between arrays of the heap; the compiler replaces the calls with its own code. */
public final class JavaMemoryUtil {
    private JavaMemoryUtil() {
    }
}
