/*
 * Build-time-only service registration that names, by fully qualified string, a monitor feature
 * class to be registered automatically.
 */
package com.oracle.svm.enterprise.core.monitor;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class MonitorFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {

    public String getClassName() {
        return "com.oracle.svm.enterprise.core.monitor.SubstrateMonitorFeature";
    }
}
