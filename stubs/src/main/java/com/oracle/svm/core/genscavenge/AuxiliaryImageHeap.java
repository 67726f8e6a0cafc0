// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.genscavenge;

public class AuxiliaryImageHeap {

    public static boolean isPresent() {
        return false;
    }

    public static Object singleton() {
        return null;
    }

    public boolean containsObject(Object arg0) {
        return false;
    }
}
