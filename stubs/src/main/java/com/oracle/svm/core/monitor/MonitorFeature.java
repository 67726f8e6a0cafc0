// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.monitor;

import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import org.graalvm.nativeimage.hosted.Feature;

public class MonitorFeature implements com.oracle.svm.core.feature.InternalFeature {

    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
    }
    public void afterRegistration(Feature.AfterRegistrationAccess access) {}
}
