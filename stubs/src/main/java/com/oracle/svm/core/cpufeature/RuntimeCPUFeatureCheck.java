// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.cpufeature;

public class RuntimeCPUFeatureCheck {

    public static boolean isSupported(Object arg0) {
        return false;
    }
}
