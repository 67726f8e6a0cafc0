/*
 * Gives the fully qualified name of the AMD64 CFI feature as a string, so automatic feature
 * registration can find that class; the class itself is used only at build time.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class AMD64ControlFlowIntegrityFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.AMD64ControlFlowIntegrityFeature";
    }
}
