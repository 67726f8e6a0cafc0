/*
 * Hosted-only service registration that gives the image-singleton mechanism the fully qualified
 * name of GraalOSThreadCpuTimeSupport, returned as a string constant.
 */
package com.oracle.svm.enterprise.core.graalos;

import com.oracle.svm.core.singleton.AutomaticallyRegisteredImageSingletonServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class GraalOSThreadCpuTimeSupport_ServiceRegistration implements AutomaticallyRegisteredImageSingletonServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.graalos.GraalOSThreadCpuTimeSupport";
    }
}
