/*
 * Ties the outlined-method registry to the outlining option. isInConfiguration includes the
 * feature only when outlining is enabled, and afterRegistration then adds a new, empty registry as
 * an image singleton.
 */
package com.oracle.svm.enterprise.core.sboutlining;

import com.oracle.svm.core.feature.InternalFeature;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/** Installs the registry of outlined StringBuilder methods when StringBuilder outlining runs. */
@Platforms(Platform.HOSTED_ONLY.class)
public final class SBOutliningFeature implements InternalFeature {
    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        // When this returns false, afterRegistration never runs, so no registry exists and
        // OutlinedSBMethodSupport.singleton() has nothing to find.
        return SBOutliningSupport.isEnabled();
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        ImageSingletons.add(OutlinedSBMethodSupport.class, new OutlinedSBMethodSupport());
    }
}
