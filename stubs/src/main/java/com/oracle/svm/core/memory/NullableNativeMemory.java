// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.memory;

public class NullableNativeMemory {

    /** Zeroed native memory, or null when none is left. */
    public static <T extends org.graalvm.word.PointerBase> T calloc(org.graalvm.word.UnsignedWord size, com.oracle.svm.core.nmt.NmtCategory category) {
        throw new UnsupportedOperationException("native memory exists only in a built image");
    }

    public static void free(org.graalvm.word.PointerBase ptr) {
        throw new UnsupportedOperationException("native memory exists only in a built image");
    }
}
