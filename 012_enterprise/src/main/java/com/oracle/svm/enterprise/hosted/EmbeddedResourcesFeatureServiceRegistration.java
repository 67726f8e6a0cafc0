/*
 * Names the resource feature class n of this package, by its fully qualified name, for hosted-only
 * automatic feature registration.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class EmbeddedResourcesFeatureServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        // This is a plain string, so renaming or moving n needs a matching change here.
        return "com.oracle.svm.enterprise.hosted.n";
    }
}
