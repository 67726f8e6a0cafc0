// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.headers;

public class LibC {

    /**
     * Writes nothing in this stub, unlike C's memset.
     */
    public static void memset(Object arg0, Object arg1, Object arg2) {
    }
}
