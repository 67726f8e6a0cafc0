/*
 * Hosted-only service registration that returns the fully qualified name of the feature class a in
 * this package, so the build can find and load that feature by name.
 */
package com.oracle.svm.enterprise.buildreport.lcov;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class LcovFeatureServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.buildreport.lcov.a";
    }
}
