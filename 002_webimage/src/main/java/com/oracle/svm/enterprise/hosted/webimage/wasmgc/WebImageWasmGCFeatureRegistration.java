/*
 * Gives, for hosted code only, the fully qualified name of class a in this package. The WasmGC
 * feature class is thus named by a string rather than by a class reference.
 */
package com.oracle.svm.enterprise.hosted.webimage.wasmgc;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Registration class for {@link a}.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public final class WebImageWasmGCFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.hosted.webimage.wasmgc.a";
    }
}
