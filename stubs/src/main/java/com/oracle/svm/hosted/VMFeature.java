// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

import org.graalvm.nativeimage.hosted.Feature;

public class VMFeature implements com.oracle.svm.core.feature.InternalFeature {

    public void afterRegistration(Feature.AfterRegistrationAccess access) {
    }
}
