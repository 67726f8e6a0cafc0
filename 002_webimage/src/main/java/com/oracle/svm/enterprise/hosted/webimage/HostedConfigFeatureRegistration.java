/*
 * Names a feature class so that it is registered automatically through the service loader.
 */
package com.oracle.svm.enterprise.hosted.webimage;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class HostedConfigFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        // Only this string links the registration to class b, so renaming b requires updating it.
        return "com.oracle.svm.enterprise.hosted.webimage.b";
    }
}
