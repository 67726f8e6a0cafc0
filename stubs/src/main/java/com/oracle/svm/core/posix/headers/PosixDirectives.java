// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.headers;

/** The C context of the POSIX headers: which headers and whether they apply to the image. */
public class PosixDirectives {
    /**
     * Always true here; the real one holds only on Linux and Darwin.
     */
    public boolean isInConfiguration() {
        return true;
    }
}
