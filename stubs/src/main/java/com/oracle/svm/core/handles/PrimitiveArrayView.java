// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.handles;

import org.graalvm.word.PointerBase;

public interface PrimitiveArrayView {

    default void syncToHeap() {
    }

    default void untrack() {
    }

    default void close() {
    }

    default boolean isCopy() {
        return false;
    }

    default <T extends PointerBase> T addressOfArrayElement(int index) {
        return null;
    }
}
