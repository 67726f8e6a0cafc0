// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.guest.staging.core;

import org.graalvm.word.Pointer;

public class UnmanagedMemoryUtil {

    /**
     * Does nothing in this stub; the builder's method fills the memory with the byte.
     */
    public static void fill(Pointer arg0, Object arg1, byte arg2) {
    }
}
