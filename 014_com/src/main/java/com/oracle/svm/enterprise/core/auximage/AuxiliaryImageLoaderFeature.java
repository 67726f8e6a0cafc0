/*
 * Automatically registered feature that, on Linux and macOS builds that are not image layers,
 * registers the POSIX-based auxiliary image provider as a singleton. It requires the heap feature,
 * so the heap and continuation singletons are registered as well whenever this feature is active.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.imagelayer.ImageLayerBuildingSupport;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.enterprise.core.posix.PosixAuxiliaryImageProvider;

import java.util.Collections;
import java.util.List;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * Registers the default implementation of {@link AuxiliaryImageProvider} using POSIX-like file
 * APIs.
 */
@AutomaticallyRegisteredFeature
@Platforms({Platform.LINUX.class, Platform.DARWIN.class})
class AuxiliaryImageLoaderFeature implements InternalFeature {
    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        // Skipped for image layers, the same condition the heap feature uses.
        return !ImageLayerBuildingSupport.buildingImageLayer();
    }

    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        // Declaring this dependency ensures the heap feature's singletons exist alongside the
        // provider.
        return Collections.singletonList(AuxiliaryImageHeapFeature.class);
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        ImageSingletons.add(AuxiliaryImageProvider.class, new PosixAuxiliaryImageProvider());
    }
}
