/*
 * Build-time feature that, only when String inlining is enabled, installs the String-aware JNI
 * field accessor and call wrapper factories as image singletons right after registration.
 */
package com.oracle.svm.enterprise.hosted.jni;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.enterprise.core.hybrid.HybridSingleton;
import com.oracle.svm.hosted.jni.JNIFieldAccessorMethod;
import com.oracle.svm.hosted.jni.JNIJavaCallWrapperMethod;

import org.graalvm.nativeimage.ImageSingletons;

@AutomaticallyRegisteredFeature
public class a implements InternalFeature {

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        // False excludes the feature, so afterRegistration never runs and neither factory is
        // registered.
        return HybridSingleton.useStringInlining();
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        ImageSingletons.add(JNIFieldAccessorMethod.Factory.class, new StringInliningFieldAccessor.FieldAccessorFactory());
        ImageSingletons.add(JNIJavaCallWrapperMethod.Factory.class, new StringInliningCallWrapperMethod.CallWrapperFactory());
    }
}
