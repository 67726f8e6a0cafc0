// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.encoder;

import java.util.List;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

public class SymbolEncoderFeature implements com.oracle.svm.core.feature.InternalFeature {

    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        return List.of();
    }

    /** Installs the encoder that keeps symbol names as they are. */
    protected void registerIdentityStringEncoder() {
        ImageSingletons.add(SymbolEncoder.class, new SymbolEncoder() {
        });
    }
}
