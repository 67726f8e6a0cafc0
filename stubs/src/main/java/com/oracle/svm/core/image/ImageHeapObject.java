// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.image;

public interface ImageHeapObject {

    /**
     * Offsets are dropped and sizes are 0 here.
     */
    default void setOffsetInPartition(long arg0) {
    }

    default long getSize() {
        return 0;
    }

    /** The object's offset in the image heap. */
    default long getOffset() {
        throw new UnsupportedOperationException("objects are laid out only by the builder");
    }

    default void setHeapPartition(ImageHeapPartition partition) {
        throw new UnsupportedOperationException("objects are laid out only by the builder");
    }

    /** The object itself. */
    default Object getObject() {
        throw new UnsupportedOperationException("objects are laid out only by the builder");
    }
}
