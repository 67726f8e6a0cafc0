// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jfr;

public class HasJfrSupport {

    public static boolean get() {
        // False here even with JFR built in.
        return false;
    }
}
