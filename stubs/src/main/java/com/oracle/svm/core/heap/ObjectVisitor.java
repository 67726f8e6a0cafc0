// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

/** Visits the objects of the heap, one at a time. */
public interface ObjectVisitor {
    /** Returns false to end the walk. */
    boolean visitObject(Object object);
}
