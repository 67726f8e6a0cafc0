/*
 * A hosted-only service entry that names the enterprise monitor feature by its fully qualified
 * class name, so automatic feature registration can load it.
 */
package com.oracle.svm.enterprise.core.monitor;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms({Platform.HOSTED_ONLY.class})
public final class EnterpriseMonitorFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.monitor.EnterpriseMonitorFeature";
    }
}
