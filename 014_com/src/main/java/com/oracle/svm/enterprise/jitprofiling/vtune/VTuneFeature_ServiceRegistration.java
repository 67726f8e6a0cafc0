/*
 * Registers VTuneFeature by its class name as a service that exists only at image build time, so
 * the feature can be found automatically.
 */
package com.oracle.svm.enterprise.jitprofiling.vtune;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class VTuneFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.jitprofiling.vtune.VTuneFeature";
    }
}
