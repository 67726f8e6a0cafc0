/*
 * Hosted-only service registration that names the feature class h of this package, which installs
 * the copying primitive-array view support when CopyPrimitiveElementArrays is on.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms({Platform.HOSTED_ONLY.class})
public final class PrimitiveArrayViewFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.h";
    }
}
