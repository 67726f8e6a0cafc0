// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

public class SharedArenaSupport {

    public static boolean isAvailable() {
        return false;
    }
}
