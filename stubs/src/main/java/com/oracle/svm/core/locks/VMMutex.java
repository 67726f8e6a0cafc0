// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.locks;

public class VMMutex {
    public VMMutex(String arg0) {
    }


    /**
     * No locking here; callers get no exclusion.
     */
    public void lockNoTransition() {
    }

    public void unlock() {
    }
}
