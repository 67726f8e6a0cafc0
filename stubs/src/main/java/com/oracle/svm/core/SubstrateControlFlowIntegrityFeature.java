// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

import org.graalvm.nativeimage.hosted.Feature;

public class SubstrateControlFlowIntegrityFeature {

    public void afterRegistration(Feature.AfterRegistrationAccess access) {
    }
}
