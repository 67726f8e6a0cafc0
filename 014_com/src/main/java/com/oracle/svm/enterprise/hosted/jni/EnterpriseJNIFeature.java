/*
 * Replaces the JNI feature's singleton setup with enterprise versions: an enterprise field-access
 * object and a factory for enterprise JNI call wrappers.
 */
package com.oracle.svm.enterprise.hosted.jni;

import com.oracle.svm.core.imagelayer.ImageLayerBuildingSupport;
import com.oracle.svm.core.jni.JNIObjectFieldAccess;
import com.oracle.svm.enterprise.core.jdk.jni.EnterpriseJNIObjectFieldAccess;
import com.oracle.svm.hosted.jni.JNIFeature;
import com.oracle.svm.hosted.jni.JNIJavaCallWrapperMethod;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.impl.InternalPlatform;

@AutomaticallyRegisteredFeature
@Platforms({InternalPlatform.NATIVE_ONLY.class})
public class EnterpriseJNIFeature extends JNIFeature {

    @Override
    protected void registerSingletons() {
        // The field-access singleton is added only in the first image build, while the wrapper
        // factory below is added in every build.
        if (ImageLayerBuildingSupport.firstImageBuild()) {
            ImageSingletons.add(JNIObjectFieldAccess.class, new EnterpriseJNIObjectFieldAccess());
        }
        ImageSingletons.add(JNIJavaCallWrapperMethod.Factory.class, new EnterpriseJNIJavaCallWrapperMethod.Factory());
    }
}
