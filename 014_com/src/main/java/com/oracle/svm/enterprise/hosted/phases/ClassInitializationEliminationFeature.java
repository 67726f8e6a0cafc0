/*
 * Active only when the economy compiler configuration is off. For hosted, non-fallback suites, it
 * inserts a new class-initialization elimination phase into the high tier, directly in front of
 * the lowering phase. The suite is edited in place through the list iterator returned by
 * findPhase.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import java.util.ListIterator;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.common.LoweringPhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.graal.compiler.phases.util.Providers;

import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
final class ClassInitializationEliminationFeature implements InternalFeature {

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        return !SubstrateOptions.useEconomyCompilerConfig();
    }

    @Override
    public void registerGraalPhases(Providers providers, Suites suites, boolean hosted, boolean fallback) {
        if (hosted && !fallback) {
            var phases = suites.getHighTier();
            // Insert the elimination phase right before the LoweringPhase.
            ListIterator<BasePhase<? super HighTierContext>> lastLoweringPhase = phases.findPhase(LoweringPhase.class);
            // Stepping back over the found LoweringPhase puts the cursor in front of it, so the
            // following add places the new phase immediately before lowering rather than after it.
            lastLoweringPhase.previous();
            var phase = new ClassInitializationEliminationPhase();
            lastLoweringPhase.add(phase);
        }
    }
}
