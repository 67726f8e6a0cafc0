// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jfr;

public class JfrTicks {

    public static long elapsedTicks() {
        // Always 0 here, not elapsed ticks.
        return 0L;
    }
}
