// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.graal.hosted;

public class RuntimeCompilationFeature {
    public static boolean isEnabledAndNotLibgraal() { return false; }
}
