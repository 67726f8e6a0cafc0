/*
 * Supplies the fully qualified name of DynamicAccessReporterFeature for automatic feature
 * registration; the Platforms annotation restricts this class to the hosted image build.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class DynamicAccessReporterFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.hosted.DynamicAccessReporterFeature";
    }
}
