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

    /** The entries of the heap, largest first: the builder's start writes no heap, so none. */
    public Iterable<HeapBreakdownProvider.HeapBreakdownEntry> getSortedBreakdownEntries() {
        return java.util.List.of();
    }

    public static HeapBreakdownProvider singleton() {
        return org.graalvm.nativeimage.ImageSingletons.lookup(HeapBreakdownProvider.class);
    }

    private boolean reportStringBytes = true;

    /** Stops listing the byte arrays of strings as their own entry (they are part of the strings). */
    public void disableStringBytesReporting() {
        reportStringBytes = false;
    }

    /** The name of a breakdown entry, rendered with the links of a printer. */
    public static class HeapBreakdownLabel {
        private final StringBuilder text = new StringBuilder();

        public String renderToString(ProgressReporter.LinkStrategy linkStrategy) {
            return text.toString();
        }
    }

    public static class HeapBreakdownEntry {
        private final HeapBreakdownLabel label = new HeapBreakdownLabel();

        public HeapBreakdownLabel getLabel() {
            return label;
        }

        public long getByteSize() {
            return 0L;
        }

        public long getCount() {
            return 0L;
        }

        public ImageHeapPartition[] getPartitions(ImageHeapPartition[] arg0) {
            return null;
        }
    }
}
