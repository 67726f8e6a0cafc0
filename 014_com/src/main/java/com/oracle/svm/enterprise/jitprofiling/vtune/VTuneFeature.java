/*
 * Turns on VTune support at image build time when a VTune path is given. It registers the observer
 * factory and the handle accessor singleton that runtime-compiled code needs.
 */
package com.oracle.svm.enterprise.jitprofiling.vtune;

import com.oracle.svm.core.code.InstalledCodeObserverSupport;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * Initialize support for VTune profiling.
 */
@AutomaticallyRegisteredFeature
class VTuneFeature implements InternalFeature {

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        return !VTuneOptions.VTunePath.getValue().isEmpty();
    }

    @Override
    public void registerCodeObserver(RuntimeConfiguration runtimeConfig) {
        ImageSingletons.lookup(InstalledCodeObserverSupport.class).addObserverFactory(new VTuneDynamicCodeObserver.Factory());
        // Registered as a singleton because install looks it up to attach to every handle it
        // creates.
        ImageSingletons.add(VTuneDynamicCodeObserver.JITMethodHandleAccessor.class, new VTuneDynamicCodeObserver.JITMethodHandleAccessor());
    }
}
