// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.code;

public class UntetheredCodeInfoAccess {
    public static boolean isAlive(UntetheredCodeInfo arg0) { return false; }
}
