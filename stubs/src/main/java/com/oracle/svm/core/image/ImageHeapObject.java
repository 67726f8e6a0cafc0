// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.image;

public interface ImageHeapObject {

    default void setOffsetInPartition(long arg0) {
    }

    default int getSize() {
        return 0;
    }
}
