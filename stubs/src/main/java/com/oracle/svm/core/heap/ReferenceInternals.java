// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

public class ReferenceInternals {

    public static Object getReferentFieldOffset() {
        return null;
    }

    public static Object getReferent(Object arg0) {
        return null;
    }
}
