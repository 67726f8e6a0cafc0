// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.encoder;

import java.util.List;
import org.graalvm.nativeimage.hosted.Feature;

public class SymbolEncoderFeature implements com.oracle.svm.core.feature.InternalFeature {

    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        return List.of();
    }

    /** Keeps symbol names as they are; the builder installs the encoder that does so. */
    protected void registerIdentityStringEncoder() {
    }
}
