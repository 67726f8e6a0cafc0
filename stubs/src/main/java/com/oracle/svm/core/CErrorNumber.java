// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

/** The C error number (errno) of the current thread. */
public class CErrorNumber {
    /**
     * Throws in this stub; in a built image it returns errno.
     */
    public static int getCErrorNumber() {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }
}
