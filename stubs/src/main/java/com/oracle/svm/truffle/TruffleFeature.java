// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.truffle;

import com.oracle.svm.core.feature.InternalFeature;
import org.graalvm.nativeimage.ImageSingletons;

/** The builder's Truffle feature; it puts itself into the singletons when it is created. */
public class TruffleFeature implements InternalFeature {
    public TruffleFeature() {
        ImageSingletons.add(TruffleFeature.class, this);
    }

    /** Whether the Truffle feature takes part in this build. */
    public static boolean isInConfiguration() {
        return ImageSingletons.contains(TruffleFeature.class);
    }
}
