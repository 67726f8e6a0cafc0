/*
 * Names G1Feature for automatic registration in hosted builds, by string only, so moving or
 * renaming that class is not checked by the compiler.
 */
package com.oracle.svm.enterprise.gc.g1.hosted;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class G1Feature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.gc.g1.hosted.G1Feature";
    }
}
