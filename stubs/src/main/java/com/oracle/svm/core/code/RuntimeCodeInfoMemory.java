// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.code;

public class RuntimeCodeInfoMemory {
    /** The table of the code infos of runtime-compiled methods. */
    private Object table;

    public static RuntimeCodeInfoMemory singleton() {
        return org.graalvm.nativeimage.ImageSingletons.lookup(RuntimeCodeInfoMemory.class);
    }

    /** Hands every runtime-compiled method to the visitor while the collector runs. */
    public void walkRuntimeMethodsDuringGC(com.oracle.svm.core.heap.RuntimeCodeCacheCleaner visitor) {
        throw new UnsupportedOperationException("runtime-compiled code exists only in a built image");
    }
}
