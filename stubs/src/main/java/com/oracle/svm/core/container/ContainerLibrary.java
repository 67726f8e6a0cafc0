// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.container;

/** The container limits, read by the image's native container library. */
public final class ContainerLibrary {

    private ContainerLibrary() {
    }

    public static long getMemoryLimitInBytes() {
        throw new UnsupportedOperationException("container limits are read only in a built image");
    }

    public static int getActiveProcessorCount() {
        throw new UnsupportedOperationException("container limits are read only in a built image");
    }
}
