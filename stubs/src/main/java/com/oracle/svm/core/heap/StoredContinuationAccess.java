// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

public class StoredContinuationAccess {
    /** A copy of the stored continuation, its frames included. */
    public static StoredContinuation clone(StoredContinuation continuation) {
        throw new UnsupportedOperationException("stored continuations exist only in a built image");
    }
}
