// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.image;

public interface ImageHeapPartition {

    default String getName() {
        return null;
    }

    default boolean isWritable() {
        return false;
    }
}
