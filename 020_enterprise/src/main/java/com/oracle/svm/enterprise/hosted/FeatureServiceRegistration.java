/*
 * Gives the automatic feature service registration the fully qualified name of the class r in this
 * package, for hosted builds only.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class FeatureServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {

    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.hosted.r";
    }
}
