/*
 * During hosted image building, creates one SBOutliningPhaseState right after feature registration
 * and stores it as an image singleton under its own class, so later build code can fetch the
 * shared phase state by that key.
 */
package com.oracle.svm.enterprise.core.sboutlining;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * Registers the shared {@link SBOutliningPhase.SBOutliningPhaseState} as an image singleton.
 */
@Platforms({Platform.HOSTED_ONLY.class})
@AutomaticallyRegisteredFeature
public final class l implements InternalFeature {

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // The state is built here with no arguments and no configuration. Any data it holds is
        // filled in later by whichever code fetches it from ImageSingletons.
        SBOutliningPhase.SBOutliningPhaseState state = new SBOutliningPhase.SBOutliningPhaseState();
        ImageSingletons.add(SBOutliningPhase.SBOutliningPhaseState.class, state);
    }

}
