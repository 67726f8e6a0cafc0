/*
 * Registers string-inlining versions of three JNI services as image singletons. isInConfiguration
 * includes the feature only when DebugOptions.useStringInlining() is true. afterRegistration then
 * installs the field accessor factory, the call-wrapper support and the JNI support, so later
 * lookups of those keys get these subclasses.
 */
package com.oracle.svm.enterprise.jni;

import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.enterprise.core.DebugOptions;
import com.oracle.svm.jni.JNISupport;
import com.oracle.svm.jni.hosted.JNIFieldAccessorMethod;
import com.oracle.svm.jni.hosted.JNIJavaCallWrapperMethodSupport;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticFeature
public class JniFeature implements Feature {
    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return DebugOptions.useStringInlining();
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        ImageSingletons.add(JNIFieldAccessorMethod.Factory.class, new StringFieldAccessorMethod.Factory());
        ImageSingletons.add(JNIJavaCallWrapperMethodSupport.class, new StringCallWrapperSupport());
        ImageSingletons.add(JNISupport.class, new StringJniSupport());
    }
}
