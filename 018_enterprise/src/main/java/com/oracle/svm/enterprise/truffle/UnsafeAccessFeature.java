/*
 * Image-build feature that, when TruffleBaseFeature is present, loads a Truffle object-model class
 * by name and registers its type as reachable in the image.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.truffle.TruffleBaseFeature;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * Registers the enterprise UnsafeAccess class as reachable.
 */
@AutomaticFeature
public class UnsafeAccessFeature implements InternalFeature {
    static boolean isTruffleBaseEnabled() {
        return ImageSingletons.contains(TruffleBaseFeature.class);
    }

    @Override
    public void duringSetup(Feature.DuringSetupAccess access) {
        if (!isTruffleBaseEnabled()) {
            return;
        }

        try {
            // Loaded by name, so the class must be on the builder's class path at setup time.
            Class<?> unsafeAccessClass = Class.forName("com.oracle.truffle.object.enterprise.UnsafeAccess");
            ((FeatureImpl.DuringSetupAccessImpl) access).getMetaAccess().lookupJavaType(unsafeAccessClass).registerAsReachable();
        } catch (ClassNotFoundException e) {
            // A missing class stops the build with an internal error instead of being ignored.
            throw VMError.shouldNotReachHere(e);
        }
    }
}
