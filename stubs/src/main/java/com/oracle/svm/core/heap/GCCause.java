// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

public class GCCause {

    /**
     * Always 0 in this stub.
     */
    public int getId() {
        return 0;
    }
}
