/*
 * Hosted-only service registration that gives the zlib decompressor feature's class name as a
 * fully qualified string.
 */
package com.oracle.svm.enterprise.core.posix.codecompression;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class ZLibCodeDecompressorFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.posix.codecompression.ZLibCodeDecompressorFeature";
    }
}
