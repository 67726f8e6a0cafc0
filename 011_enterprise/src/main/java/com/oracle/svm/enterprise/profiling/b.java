/*
 * Runs after feature registration. It asks the loaded-layer info whether ProfilingController was
 * already handled during loading. Only when it was not does it build a controller and add it to
 * ImageSingletons, where ProfilingController.instance() later looks it up.
 */
package com.oracle.svm.enterprise.profiling;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.layeredimagesingleton.FeatureSingleton;
import com.oracle.svm.core.layeredimagesingleton.LoadedLayeredImageSingletonInfo;
import com.oracle.svm.core.layeredimagesingleton.UnsavedSingleton;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * Registers the {@link ProfilingController} image singleton unless it was already handled while
 * loading a layered image.
 */
@AutomaticallyRegisteredFeature
public class b implements InternalFeature, FeatureSingleton, UnsavedSingleton {

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {

        if (ImageSingletons.lookup(LoadedLayeredImageSingletonInfo.class).handledDuringLoading(ProfilingController.class)) {
            return;
        }

        ProfilingController controller = new ProfilingController();
        // The key is the ProfilingController class, the same key that instance() and
        // ProfilingController.instance() lookups use.
        ImageSingletons.add(ProfilingController.class, controller);
    }
}
