/*
 * Installs the copying PrimitiveArrayViewSupport during setup when the CopyPrimitiveElementArrays
 * option is on, and adds nothing when it is off. The feature takes part only in the first image
 * build.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.handles.PrimitiveArrayViewSupport;
import com.oracle.svm.core.imagelayer.ImageLayerBuildingSupport;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
class CopiedPrimitiveArrayViewFeature implements InternalFeature {

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        // This matches the initial-layer-only installation kind declared on the singleton it adds,
        // so later layered builds do not add it again.
        return ImageLayerBuildingSupport.firstImageBuild();
    }

    @Override
    public void duringSetup(Feature.DuringSetupAccess access) {
        if (SubstrateEnterpriseOptions.CopyPrimitiveElementArrays.getValue()) {
            ImageSingletons.add(PrimitiveArrayViewSupport.class, new CopiedPrimitiveArrayViewSupportImpl());
        }
    }
}
