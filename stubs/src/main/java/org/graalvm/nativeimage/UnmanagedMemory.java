// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage;

import org.graalvm.word.PointerBase;

/** Memory of the C heap, which exists only in a built image. */
public final class UnmanagedMemory {
    private UnmanagedMemory() {
    }

    public static <T extends PointerBase> T calloc(int size) {
        throw new UnsupportedOperationException("unmanaged memory exists only in a built image");
    }

    public static void free(PointerBase ptr) {
        throw new UnsupportedOperationException("unmanaged memory exists only in a built image");
    }
}
