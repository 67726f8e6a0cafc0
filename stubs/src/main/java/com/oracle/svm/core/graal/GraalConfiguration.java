// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal;

public class GraalConfiguration {

    public static void setHostedInstanceIfEmpty(Object arg0) {
    }

    public static void setRuntimeInstance(Object arg0) {
    }

    public static GraalConfiguration hostedInstance() {
        return null;
    }
}
