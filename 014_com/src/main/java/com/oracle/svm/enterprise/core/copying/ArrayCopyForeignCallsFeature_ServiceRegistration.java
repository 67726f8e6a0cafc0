/*
 * Names the array copy foreign calls feature by its fully qualified class name, so the automatic
 * feature registration can find and load it during the image build.
 */
package com.oracle.svm.enterprise.core.copying;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class ArrayCopyForeignCallsFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.copying.ArrayCopyForeignCallsFeature";
    }
}
