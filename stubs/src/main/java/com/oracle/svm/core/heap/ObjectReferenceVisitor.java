// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

import org.graalvm.word.Pointer;

public interface ObjectReferenceVisitor {
    /**
     * Visits the reference stored at {@code objRef}, compressed or not, in {@code holderObject};
     * returns whether the walk may go on.
     */
    boolean visitObjectReference(Pointer objRef, boolean compressed, Object holderObject);
}
