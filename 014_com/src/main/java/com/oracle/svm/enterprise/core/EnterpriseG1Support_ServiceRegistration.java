/*
 * Host-only service registration that names EnterpriseG1Support by its fully qualified class name
 * so the automatic singleton mechanism can locate it.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.singleton.AutomaticallyRegisteredImageSingletonServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms({Platform.HOSTED_ONLY.class})
public final class EnterpriseG1Support_ServiceRegistration implements AutomaticallyRegisteredImageSingletonServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.EnterpriseG1Support";
    }
}
