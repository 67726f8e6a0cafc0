/*
 * Hosted-only registration that names PGOProfilingSupport by its fully qualified class name, as
 * the AutomaticallyRegisteredImageSingletonServiceRegistration service requires.
 */
package com.oracle.svm.enterprise.profiling;

import com.oracle.svm.core.singleton.AutomaticallyRegisteredImageSingletonServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class PGOProfilingSupport_ServiceRegistration implements AutomaticallyRegisteredImageSingletonServiceRegistration {

    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.profiling.PGOProfilingSupport";
    }
}
