// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.threadlocal;

import com.oracle.svm.core.c.NonmovableArray;

/** Where the thread-locals of each thread are and which of them hold references. */
public class VMThreadLocalMTSupport {
    private NonmovableArray<Byte> threadLocalsReferenceMap;
    private int threadLocalsReferenceMapIndex;

    public NonmovableArray<Byte> getThreadLocalsReferenceMap() {
        return threadLocalsReferenceMap;
    }

    public int getThreadLocalsReferenceMapIndex() {
        return threadLocalsReferenceMapIndex;
    }
}
