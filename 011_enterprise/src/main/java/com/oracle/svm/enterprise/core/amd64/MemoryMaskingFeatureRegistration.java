/*
 * Names the class j in this package as an automatically registered feature; the HOSTED_ONLY
 * annotation keeps this registration to the image builder.
 */
package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class MemoryMaskingFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.amd64.j";
    }
}
