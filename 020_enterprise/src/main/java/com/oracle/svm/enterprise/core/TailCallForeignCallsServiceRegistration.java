/*
 * Names the bf feature class by its fully qualified name so that hosted-side automatic feature
 * service registration picks it up.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class TailCallForeignCallsServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        // This string must match bf's package and class name exactly.
        return "com.oracle.svm.enterprise.core.bf";
    }
}
