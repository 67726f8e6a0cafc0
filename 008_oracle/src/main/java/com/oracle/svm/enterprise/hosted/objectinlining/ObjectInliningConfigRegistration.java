/*
 * Reports, in hosted (build-time) code only, the fully qualified name of ObjectInliningFeature as
 * the class this automatic feature service registration names.
 */
package com.oracle.svm.enterprise.hosted.objectinlining;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class ObjectInliningConfigRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.hosted.objectinlining.ObjectInliningFeature";
    }
}
