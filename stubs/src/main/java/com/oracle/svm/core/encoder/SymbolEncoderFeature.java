// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.encoder;

import java.util.List;
import org.graalvm.nativeimage.hosted.Feature;

public class SymbolEncoderFeature {

    public List<Class<? extends Feature>> getRequiredFeatures() {
        return null;
    }
}
