// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

import org.graalvm.nativeimage.hosted.Feature;

public class VMFeature implements com.oracle.svm.core.feature.InternalFeature {

    public void afterRegistration(Feature.AfterRegistrationAccess access) {
    }

    /** The name of the garbage collector the image is built with, as the VM info string gives it. */
    protected String getSelectedGCName() {
        if (com.oracle.svm.core.SubstrateOptions.useG1GC()) {
            return "g1 gc";
        }
        return com.oracle.svm.core.SubstrateOptions.useEpsilonGC() ? "epsilon gc" : "serial gc";
    }
}
