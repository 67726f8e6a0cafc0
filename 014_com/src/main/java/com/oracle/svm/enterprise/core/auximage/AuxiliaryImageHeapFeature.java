/*
 * Build-time feature that sets up auxiliary image heap support, but only when no image layer is
 * being built. Right after registration it registers the auxiliary heap and the persisted
 * continuation support as singletons. During setup it adds the code installation hook, and only
 * when the current image supports auxiliary images.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.imagelayer.ImageLayerBuildingSupport;
import com.oracle.svm.core.jdk.RuntimeSupport;
import com.oracle.svm.core.thread.ContinuationSupport;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.Disallowed.class)
public class AuxiliaryImageHeapFeature implements Feature {
    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        // The loader feature uses the same condition, so both are inactive for layered builds.
        return !ImageLayerBuildingSupport.buildingImageLayer();
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        ImageSingletons.add(com.oracle.svm.core.genscavenge.AuxiliaryImageHeap.class, new AuxiliaryImageHeapImpl());
        ImageSingletons.add(ContinuationSupport.class, new PersistedContinuationSupport());
    }

    @Override
    public void duringSetup(DuringSetupAccess access) {
        // Without this check the hook would run in images that cannot use auxiliary images.
        if (ImageSupport.isSupportedInCurrentImage()) {
            RuntimeSupport.getRuntimeSupport().addInitializationHook(new AuxiliaryImageCodeInstallationHook());
        }
    }
}
