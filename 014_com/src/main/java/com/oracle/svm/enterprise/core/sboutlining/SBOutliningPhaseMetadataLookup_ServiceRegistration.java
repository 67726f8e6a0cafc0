/*
 * Supplies, only in hosted image builds, the binary name of SBOutliningPhase's nested
 * MetadataLookup class, written with a $ separator, through the automatic image singleton
 * registration interface.
 */
package com.oracle.svm.enterprise.core.sboutlining;

import com.oracle.svm.core.singleton.AutomaticallyRegisteredImageSingletonServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class SBOutliningPhaseMetadataLookup_ServiceRegistration implements AutomaticallyRegisteredImageSingletonServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.sboutlining.SBOutliningPhase$MetadataLookup";
    }
}
