package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.layeredimagesingleton.FeatureSingleton;
import com.oracle.svm.core.layeredimagesingleton.LoadedLayeredImageSingletonInfo;
import com.oracle.svm.core.layeredimagesingleton.UnsavedSingleton;

import org.graalvm.nativeimage.ImageSingletons;

/**
 * Registers the dynamic-access singleton for this build, but only when a dynamic-access report is
 * requested and no loaded layer already supplied one.
 */
@AutomaticallyRegisteredFeature
public class LayeredSingletonFeature implements InternalFeature, FeatureSingleton, UnsavedSingleton {

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        if (!new ReportDynamicAccessSupplier().getAsBoolean()) {
            /*
             * If we don't have the report dynamic access requested, we go ahead and do nothing.
             */
            return;
        }
        /*
         * Double check to see if the saved layer already supported dynamic access, if it did then
         * it takes precedence.
         */
        if (((LoadedLayeredImageSingletonInfo) ImageSingletons.lookup(LoadedLayeredImageSingletonInfo.class)).handledDuringLoading(DynamicAccessSupport.class)) {
            // A singleton restored from a base layer takes precedence, so adding a second one here
            // would conflict with it.
            return;
        }
        DynamicAccessSupport dynamicAccess = new DynamicAccessSupport();
        ImageSingletons.add(DynamicAccessSupport.class, dynamicAccess);
    }

}
