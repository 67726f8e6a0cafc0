package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;

import org.graalvm.nativeimage.ImageSingletons;

/**
 * Automatically registered native image feature that installs the default
 * {@link RuntimeRandomness} singleton unless one has already been registered.
 */
@AutomaticallyRegisteredFeature
public class au implements InternalFeature {

    @Override
    public void duringSetup(DuringSetupAccess access) {
        // The check lets a singleton registered earlier take precedence; adding a second time
        // would fail.
        if (!ImageSingletons.contains(RuntimeRandomness.class)) {
            ImageSingletons.add(RuntimeRandomness.class, new DefaultRuntimeRandomness());
        }
    }
}
