// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.util;

public class ExitStatus {

    public static ExitStatus REBUILD_AFTER_ANALYSIS;
}
