// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

import com.oracle.svm.core.image.ImageHeapPartition;

public class HeapBreakdownProvider {

    public long getTotalHeapSize() {
        return 0L;
    }

    public ImageHeapPartition[] getAllImageHeapPartitions() {
        return null;
    }

    public Iterable<HeapBreakdownProvider.HeapBreakdownEntry> getSortedBreakdownEntries() {
        return null;
    }

    public static Object singleton() {
        return null;
    }

    public static class HeapBreakdownEntry {

        public Object getByteSize() {
            return null;
        }

        public Object getCount() {
            return null;
        }

        public Object getPartitions(ImageHeapPartition[] arg0) {
            return null;
        }
    }
}
