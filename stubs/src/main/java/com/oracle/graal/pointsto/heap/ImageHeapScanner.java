// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.heap;

public class ImageHeapScanner {

    /** Scans the field's value in the receiver again, for the reason given. */
    public void rescanField(Object receiver, java.lang.reflect.Field field, com.oracle.graal.pointsto.ObjectScanner.ScanReason reason) {
        // Throws in this stub; the builder's scanner rescans the field's value for the given
        // reason.
        throw new UnsupportedOperationException("the heap is scanned only by the builder's analysis");
    }
}
