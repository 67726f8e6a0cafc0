/*
 * Hosted-only registration entry naming EnterpriseProgressReporterFeature as a string, which must
 * be updated if that class is renamed or moved.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms({ Platform.HOSTED_ONLY.class })
public final class EnterpriseProgressReporterFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.hosted.EnterpriseProgressReporterFeature";
    }
}
