/*
 * Hosted-only registration that supplies the fully qualified name of the feature class f in this
 * package, which installs the GraalOS thread CPU time support on Linux.
 */
package com.oracle.svm.enterprise.core.graalos;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class GraalOSThreadCpuTimeFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.graalos.f";
    }
}
