// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

public class Heap {
    public static Heap getHeap() {
        return org.graalvm.nativeimage.ImageSingletons.lookup(Heap.class);
    }

    /** Where the image heap starts in the heap's address space. */
    public int getImageHeapOffsetInAddressSpace() {
        throw new UnsupportedOperationException("the heap exists only in a built image");
    }

    /** The alignment the heap wants for its reserved address space. */
    public int getPreferredAddressSpaceAlignment() {
        throw new UnsupportedOperationException("the heap exists only in a built image");
    }
}
