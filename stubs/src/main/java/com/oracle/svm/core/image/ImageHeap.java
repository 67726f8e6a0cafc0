// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.image;

public class ImageHeap {

    /** The number of type hubs in the heap. */
    public int countDynamicHubs() {
        throw new UnsupportedOperationException("the image heap is built only by the builder");
    }

    /** Adds an object after the heap was scanned, for the given reason. */
    public ImageHeapObject addLateToImageHeap(Object object, String reason) {
        throw new UnsupportedOperationException("the image heap is built only by the builder");
    }

    /** Adds an object that fills size bytes, or null when no filler has that size. */
    public ImageHeapObject addFillerObject(int size) {
        throw new UnsupportedOperationException("the image heap is built only by the builder");
    }
}
