/*
 * Adds the AMD64 image heap address optimization phase to the low tier, directly before the final
 * schedule phase. This happens only for non-fallback compilations and only when the phase reports
 * itself enabled.
 */
package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import java.util.ListIterator;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.schedule.SchedulePhase;
import jdk.graal.compiler.phases.tiers.LowTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.graal.compiler.phases.util.Providers;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@AutomaticallyRegisteredFeature
@Platforms(Platform.AMD64.class)
class AMD64ImageHeapAddressFeature implements InternalFeature {

    @Override
    public void registerGraalPhases(Providers providers, Suites suites, boolean hosted, boolean fallback) {
        if (!fallback && AMD64ImageHeapAddressOptimizationPhase.phaseEnabled()) {
            // Insert the phase right before the final schedule of the low tier.
            if (!hosted || !SubstrateOptions.useEconomyCompilerConfig()) {
                ListIterator<BasePhase<? super LowTierContext>> position = suites.getLowTier().findPhase(SchedulePhase.FinalSchedulePhase.class);
                // Stepping back over the found schedule phase puts the cursor in front of it, so
                // add places the new phase before it.
                position.previous();
                position.add(new AMD64ImageHeapAddressOptimizationPhase());
            }
        }
    }
}
