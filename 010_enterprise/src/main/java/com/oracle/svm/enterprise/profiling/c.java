/*
 * Internal feature, registered automatically, that creates the ProfilingSession right after
 * registration and adds it as an image singleton, which ProfilingSession.instance() later looks
 * up.
 */
package com.oracle.svm.enterprise.profiling;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public final class c implements InternalFeature {

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        ProfilingSession session = new ProfilingSession();
        ImageSingletons.add(ProfilingSession.class, session);
    }
}
