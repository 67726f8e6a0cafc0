/*
 * Turns on collection of embedded-resource information whenever an ArtifactProvider singleton is
 * registered, and otherwise defers to the base decision.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.hosted.ResourcesFeature;

import org.graalvm.nativeimage.ImageSingletons;

@AutomaticallyRegisteredFeature
public final class EnterpriseResourcesFeature extends ResourcesFeature {

    @Override
    protected boolean collectEmbeddedResourcesInfo() {
        return ImageSingletons.contains(EnterpriseReportFeature.ArtifactProvider.class) || super.collectEmbeddedResourcesInfo();
    }
}
