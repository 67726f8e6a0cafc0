// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.truffle;

import com.oracle.svm.core.feature.InternalFeature;
import org.graalvm.nativeimage.ImageSingletons;

/** The builder's base Truffle feature; it puts itself into the singletons when it is created. */
public class TruffleBaseFeature implements InternalFeature {
    public TruffleBaseFeature() {
        ImageSingletons.add(TruffleBaseFeature.class, this);
    }
}
