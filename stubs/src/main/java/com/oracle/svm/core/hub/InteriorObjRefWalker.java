// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.hub;

import com.oracle.svm.core.heap.ObjectReferenceVisitor;

public class InteriorObjRefWalker {
    /** Hands each reference field of the object to the visitor; false once the visitor stopped the walk. */
    public static boolean walkObject(Object obj, ObjectReferenceVisitor visitor) {
        throw new UnsupportedOperationException("object layouts exist only in a built image");
    }
}
