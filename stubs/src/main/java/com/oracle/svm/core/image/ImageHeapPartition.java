// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.image;

public interface ImageHeapPartition {

    default String getName() {
        return null;
    }

    default boolean isWritable() {
        return false;
    }

    /** The offset of the partition's first byte in the image heap. */
    default long getStartOffset() {
        throw new UnsupportedOperationException("partitions are laid out only by the builder");
    }
}
