/*
 * This resource feature collects embedded-resource information whenever the build report is
 * enabled. Otherwise it falls back to the superclass decision.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.enterprise.hosted.buildreport.BuildReportSupport;
import com.oracle.svm.hosted.ResourcesFeature;

@AutomaticallyRegisteredFeature
public final class n extends ResourcesFeature {

    @Override
    protected boolean collectEmbeddedResourcesInfo() {
        return BuildReportSupport.isBuildReportEnabled() || super.collectEmbeddedResourcesInfo();
    }
}
