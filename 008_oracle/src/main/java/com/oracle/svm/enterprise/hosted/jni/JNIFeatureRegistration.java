/*
 * Registers, for image build time only, the automatic feature of this package by giving its fully
 * qualified class name as a string to the service mechanism.
 */
package com.oracle.svm.enterprise.hosted.jni;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class JNIFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {

    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.hosted.jni.a";
    }
}
