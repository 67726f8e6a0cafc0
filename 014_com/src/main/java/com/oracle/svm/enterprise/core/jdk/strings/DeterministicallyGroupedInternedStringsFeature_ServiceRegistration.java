/*
 * Hosted-only service entry whose getClassName returns the fully qualified name of
 * DeterministicallyGroupedInternedStringsFeature. The string must match that class's name exactly.
 */
package com.oracle.svm.enterprise.core.jdk.strings;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class DeterministicallyGroupedInternedStringsFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.jdk.strings.DeterministicallyGroupedInternedStringsFeature";
    }
}
