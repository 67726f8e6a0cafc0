// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.interpreter.ristretto;

public class RistrettoOptions {

    public static boolean useDeoptimization() {
        return false;
    }
}
