// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.threadlocal;

public class VMThreadLocalOffsetProvider {

    /**
     * Always 0 in this stub; in a built image, the thread-local's offset in the thread's data.
     */
    public static int getOffset(Object arg0) {
        return 0;
    }
}
