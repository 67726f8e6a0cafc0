/*
 * Supplies the fully qualified name of the feature class `a` in this package so that automatic
 * feature registration can find and load it.
 */
package com.oracle.svm.enterprise.diagnostics.features;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms({Platform.HOSTED_ONLY.class})
public final class DiagnosticsFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.diagnostics.features.a";
    }
}
