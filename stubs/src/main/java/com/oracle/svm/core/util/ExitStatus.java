// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.util;

/** A status the builder ends with, as its process's exit code. */
public class ExitStatus {

    /** Asks the builder's driver to build again, with {@code -Dcom.oracle.svm.rebuild=true}. */
    public static final ExitStatus REBUILD_AFTER_ANALYSIS = new ExitStatus(3);

    private final int value;

    ExitStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
