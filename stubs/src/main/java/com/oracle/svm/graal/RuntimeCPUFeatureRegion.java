// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.graal;

public class RuntimeCPUFeatureRegion {

    public static RuntimeCPUFeatureRegion enter(Object arg0) {
        return null;
    }

    public void leave() {
    }
}
