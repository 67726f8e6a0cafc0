// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.truffle;

import com.oracle.svm.core.feature.InternalFeature;
import java.util.List;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

/** The builder's Truffle feature; it puts itself into the singletons when it is created. */
public class TruffleFeature implements InternalFeature {
    public TruffleFeature() {
        ImageSingletons.add(TruffleFeature.class, this);
    }

    /** The base feature comes with it, so the features that ask for the base take part too. */
    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        return List.of(TruffleBaseFeature.class);
    }

    /** Whether the Truffle feature takes part in this build. */
    public static boolean isInConfiguration() {
        return ImageSingletons.contains(TruffleFeature.class);
    }
}
