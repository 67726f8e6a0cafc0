// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.util;

/** Stops the image build without reporting an error. */
public class InterruptImageBuilding extends RuntimeException {
    private final ExitStatus exitStatus;

    public InterruptImageBuilding(ExitStatus arg0, String arg1) {
        super(arg1);
        exitStatus = arg0;
    }

    private static final long serialVersionUID = 1L;

    public InterruptImageBuilding(String reason) {
        super(reason);
        exitStatus = null;
    }

    /** The status the builder ends with, or null when the interruption names none. */
    public ExitStatus getExitStatus() {
        return exitStatus;
    }
}
