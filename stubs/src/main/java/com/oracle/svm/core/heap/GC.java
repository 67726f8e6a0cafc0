// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

public interface GC {

    default void collect(GCCause cause) {
    }

    default void collectCompletely(GCCause cause) {
    }

    default void collectionHint(boolean fullGC) {
    }

    default String getName() {
        return null;
    }

    default String getDefaultMaxHeapSize() {
        return null;
    }
}
