// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.snippets;

import org.graalvm.word.Pointer;

public class CEntryPointSnippets {

    public static void earlyInitHeapBase(Pointer arg0) {
    }

    /** Makes the given address the heap base of the current thread. */
    public static void setHeapBase(org.graalvm.word.PointerBase heapBase) {
        throw new UnsupportedOperationException("the heap base exists only in a built image");
    }
}
