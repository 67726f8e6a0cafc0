// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.memory;

import com.oracle.svm.core.nmt.NmtCategory;

public class NativeMemory {

    /** Memory of that size outside the Java heap; it exists only in a built image. */
    public static <T extends org.graalvm.word.PointerBase> T malloc(int arg0, NmtCategory arg1) {
        throw new UnsupportedOperationException("native memory exists only in a built image");
    }

    public static void free(Object arg0) {
    }
}
