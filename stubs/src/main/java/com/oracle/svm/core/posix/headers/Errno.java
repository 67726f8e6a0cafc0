// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.headers;

/** The error numbers of errno.h. */
public class Errno {
    public static int ESRCH() {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }

    public static int EPERM() {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }
}
