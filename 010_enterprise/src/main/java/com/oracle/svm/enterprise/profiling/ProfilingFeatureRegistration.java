/*
 * Hosted-only service entry whose getClassName returns the fully qualified name of class c in this
 * package, so that feature, which adds the ProfilingSession singleton, gets registered
 * automatically.
 */
package com.oracle.svm.enterprise.profiling;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class ProfilingFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {

    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.profiling.c";
    }
}
