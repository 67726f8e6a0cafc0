// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.genscavenge;

import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.heap.ObjectHeader;
import com.oracle.svm.core.image.ImageHeapObject;

/**
 * The heap of the builder's own collector, which the builder registers when the image uses it. Its
 * header is the hub's address, and the collector keeps for itself the low bits that an aligned hub
 * address never uses.
 */
public class HeapImpl extends com.oracle.svm.core.heap.Heap {
    private final ObjectHeader objectHeader = new ObjectHeader() {
        @Override
        public int getReservedBitsMask() {
            return ConfigurationValues.getObjectLayout().getAlignment() - 1;
        }

        @Override
        public long encodeAsImageHeapObjectHeader(ImageHeapObject obj, long hubOffset) {
            return hubOffset;
        }
    };

    @Override
    public ObjectHeader getObjectHeader() {
        return objectHeader;
    }
}
