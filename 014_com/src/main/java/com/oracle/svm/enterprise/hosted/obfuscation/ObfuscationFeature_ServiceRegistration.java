package com.oracle.svm.enterprise.hosted.obfuscation;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class ObfuscationFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    public String getClassName() {
        return "com.oracle.svm.enterprise.hosted.obfuscation.ObfuscationFeature";
    }
}
