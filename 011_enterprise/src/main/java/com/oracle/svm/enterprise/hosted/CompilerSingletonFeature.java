/*
 * Build-time feature that registers one LoaderRuntimeHook as an image singleton. It does so only
 * when the SingletonReplacement check returns true and no previously loaded image layer has
 * already handled the hook.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.layeredimagesingleton.FeatureSingleton;
import com.oracle.svm.core.layeredimagesingleton.LoadedLayeredImageSingletonInfo;
import com.oracle.svm.core.layeredimagesingleton.UnsavedSingleton;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class CompilerSingletonFeature implements InternalFeature, FeatureSingleton, UnsavedSingleton {
    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        SingletonReplacement featureEnabled = new SingletonReplacement();
        if (!featureEnabled.getAsBoolean()) {
            return;
        }
        // In a layered build the hook can already come from a loaded base layer, and returning
        // here keeps the registration to a single LoaderRuntimeHook.
        if (ImageSingletons.lookup(LoadedLayeredImageSingletonInfo.class).handledDuringLoading(LoaderRuntimeHook.class)) {
            // Already handled while loading a previous layer.
            return;
        }

        LoaderRuntimeHook hook = new LoaderRuntimeHook();
        ImageSingletons.add(LoaderRuntimeHook.class, hook);
    }
}
