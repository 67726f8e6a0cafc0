/*
 * Hosted-only service registration that names the feature class ax of this package, which
 * registers the safepoint foreign call and makes its target an analysis root.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms({Platform.HOSTED_ONLY.class})
public final class TailCallFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.ax";
    }
}
