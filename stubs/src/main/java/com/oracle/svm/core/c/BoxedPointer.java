// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.c;

import org.graalvm.word.PointerBase;

/** A word pointer held in an object, so it can be kept in collections. */
public final class BoxedPointer {
    private final PointerBase pointer;

    public BoxedPointer(PointerBase pointer) {
        this.pointer = pointer;
    }

    public PointerBase getPointer() {
        return pointer;
    }
}
