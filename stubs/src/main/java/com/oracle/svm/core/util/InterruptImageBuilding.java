// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.util;

/** Stops the image build without reporting an error. */
public class InterruptImageBuilding extends RuntimeException {
    public InterruptImageBuilding(ExitStatus arg0, String arg1) {
    }

    private static final long serialVersionUID = 1L;

    public InterruptImageBuilding(String reason) {
        super(reason);
    }
}
