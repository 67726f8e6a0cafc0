/*
 * Gives the fully qualified name of the copied primitive array view feature as a string, so
 * automatic feature registration can find that class; the class is build-time only.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class CopiedPrimitiveArrayViewFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.CopiedPrimitiveArrayViewFeature";
    }
}
