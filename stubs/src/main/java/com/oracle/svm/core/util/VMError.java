// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.util;

/** The older name of {@link com.oracle.svm.shared.util.VMError}, which holds the methods. */
public class VMError extends com.oracle.svm.shared.util.VMError {
    protected VMError() {
    }
}
