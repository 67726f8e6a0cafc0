/*
 * Makes the resources feature collect embedded resource information whenever the build report is
 * enabled, besides the cases the base feature already covers.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.enterprise.hosted.buildreport.BuildReportFeature;
import com.oracle.svm.hosted.ResourcesFeature;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

@AutomaticallyRegisteredFeature
public final class EnterpriseResourcesFeature extends ResourcesFeature {

    @Override
    protected boolean collectEmbeddedResourcesInfo() {
        return BuildReportFeature.isBuildReportEnabled() || super.collectEmbeddedResourcesInfo();
    }
}
