// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.config;

import com.oracle.svm.core.config.ObjectLayout;
import com.oracle.svm.hosted.meta.HostedType;
import com.oracle.svm.hosted.meta.HostedField;

public class HybridLayout<T> {
    /** The offset of a hybrid hub's type ID slots: they lie where the int elements of an array begin. */
    public static int getTypeIDSlotsFieldOffset(ObjectLayout layout) {
        return layout.getArrayBaseOffset(jdk.vm.ci.meta.JavaKind.Int);
    }

    private static final String UNSUPPORTED = "the stand-in lays out no hybrid objects";

    /** Whether the objects of the type hold an array in themselves: none of the stand-in's do. */
    public static boolean isHybrid(HostedType type) {
        return false;
    }

    /**
     * Always throws in this stub; the builder's computes the layout of the class.
     */
    public HybridLayout(com.oracle.svm.hosted.meta.HostedInstanceClass hybridClass, ObjectLayout layout) {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    public HostedField getArrayField() {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    public long getTotalSize(int length) {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    public int getArrayBaseOffset() {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }
}
