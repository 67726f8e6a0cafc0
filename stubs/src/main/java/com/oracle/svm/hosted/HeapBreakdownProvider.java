// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

import com.oracle.svm.core.image.ImageHeapPartition;

public class HeapBreakdownProvider {
    /** The entries by the class of their objects; none until the image heap is laid out. */
    private final java.util.Map<Class<?>, HeapBreakdownEntry> entries = new java.util.LinkedHashMap<>();
    private final java.util.Set<ImageHeapPartition> partitions = new java.util.LinkedHashSet<>();

    /** Breaks the laid-out image heap down by the class of its objects. */
    public void calculate(java.util.Collection<com.oracle.svm.hosted.image.NativeImageHeap.ObjectInfo> objects) {
        for (com.oracle.svm.hosted.image.NativeImageHeap.ObjectInfo info : objects) {
            HeapBreakdownEntry entry = entries.computeIfAbsent(info.getObject().getClass(), HeapBreakdownEntry::new);
            entry.byteSize += info.getSize();
            entry.count++;
            if (info.getPartition() != null) {
                entry.partitions.add(info.getPartition());
                partitions.add(info.getPartition());
            }
        }
    }

    public long getTotalHeapSize() {
        return entries.values().stream().mapToLong(HeapBreakdownEntry::getByteSize).sum();
    }

    public ImageHeapPartition[] getAllImageHeapPartitions() {
        return partitions.toArray(new ImageHeapPartition[0]);
    }

    /** The entries of the heap, largest first. */
    public Iterable<HeapBreakdownProvider.HeapBreakdownEntry> getSortedBreakdownEntries() {
        return entries.values().stream().sorted(java.util.Comparator.comparingLong(HeapBreakdownEntry::getByteSize).reversed()).toList();
    }

    public static HeapBreakdownProvider singleton() {
        return org.graalvm.nativeimage.ImageSingletons.lookup(HeapBreakdownProvider.class);
    }

    private boolean reportStringBytes = true;

    /** Stops listing the byte arrays of strings as their own entry (they are part of the strings). */
    public void disableStringBytesReporting() {
        // Nothing reads the flag in this stub, so the breakdown does not change; in the builder it
        // drops that entry.
        reportStringBytes = false;
    }

    /** The name of a breakdown entry, rendered with the links of a printer. */
    public static class HeapBreakdownLabel {
        private final StringBuilder text = new StringBuilder();

        public String renderToString(ProgressReporter.LinkStrategy linkStrategy) {
            // linkStrategy is ignored here, so no links appear.
            return text.toString();
        }
    }

    /** The objects of one class in the image heap: their size, count and partitions. */
    public static class HeapBreakdownEntry {
        private final HeapBreakdownLabel label = new HeapBreakdownLabel();
        private long byteSize;
        private long count;
        private final java.util.Set<ImageHeapPartition> partitions = new java.util.HashSet<>();

        HeapBreakdownEntry(Class<?> objectClass) {
            label.text.append(objectClass.getTypeName());
        }

        public HeapBreakdownLabel getLabel() {
            return label;
        }

        public long getByteSize() {
            return byteSize;
        }

        public long getCount() {
            return count;
        }

        /** Those of the partitions that hold objects of the entry, in their order. */
        public ImageHeapPartition[] getPartitions(ImageHeapPartition[] allPartitions) {
            return java.util.Arrays.stream(allPartitions).filter(partitions::contains).toArray(ImageHeapPartition[]::new);
        }
    }
}
