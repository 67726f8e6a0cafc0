/*
 * Hosted-only registration entry that names EnterpriseHostedFeature by its fully qualified class
 * name so that automatic feature registration can find it.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms({ Platform.HOSTED_ONLY.class })
public final class EnterpriseHostedFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.hosted.EnterpriseHostedFeature";
    }
}
