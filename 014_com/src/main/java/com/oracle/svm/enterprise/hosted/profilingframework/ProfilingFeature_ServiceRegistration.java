/*
 * Exists only at image build time and reports the fully qualified name of ProfilingFeature, so the
 * automatic feature registration can load it.
 */
package com.oracle.svm.enterprise.hosted.profilingframework;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class ProfilingFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {

    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.hosted.profilingframework.ProfilingFeature";
    }
}
