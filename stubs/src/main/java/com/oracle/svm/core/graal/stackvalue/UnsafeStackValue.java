// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.stackvalue;

public class UnsafeStackValue {

    public static Object get(int arg0) {
        return null;
    }
}
