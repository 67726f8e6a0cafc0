/*
 * Hosted-only registration that supplies the fully qualified name of the feature class c in this
 * package, which swaps in the GraalOS JDK library directory provider.
 */
package com.oracle.svm.enterprise.core.graalos;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class GraalOSLibDirectoryFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.graalos.c";
    }
}
