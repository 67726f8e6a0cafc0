/*
 * Hosted-only registration that returns the fully qualified name of the feature class c in this
 * package through getClassName.
 */
package com.oracle.svm.enterprise.core.graal.snippets;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class FeatureServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.graal.snippets.c";
    }
}
