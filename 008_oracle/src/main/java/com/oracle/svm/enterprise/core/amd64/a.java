/*
 * AMD64 feature that inserts AMD64ImageHeapAddressOptimizationPhase into the low tier just before
 * SchedulePhase, but only when image heap constant inlining is enabled.
 */
package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;

import java.util.ListIterator;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.schedule.SchedulePhase;
import jdk.graal.compiler.phases.tiers.LowTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.graal.compiler.phases.util.Providers;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@AutomaticallyRegisteredFeature
@Platforms(Platform.AMD64.class)
class a implements InternalFeature {
    /**
     * For hosted compilations, the phase is left out under the economy compiler configuration.
     * Runtime compilations get it whenever inlining is enabled.
     */
    @Override
    public void registerGraalPhases(Providers providers, SnippetReflectionProvider snippetReflection, Suites suites, boolean hosted) {
        /* Insert the phase directly before scheduling in the low tier. */
        if (AMD64ImageHeapAddressOptimizationPhase.isInlineConstantsEnabled() && (!hosted || !SubstrateOptions.useEconomyCompilerConfig())) {
            ListIterator<BasePhase<? super LowTierContext>> phaseIterator = suites.getLowTier().findPhase(SchedulePhase.class);
            // findPhase leaves the iterator just after SchedulePhase. Stepping back once means add
            // places the new phase before scheduling rather than after it.
            phaseIterator.previous();
            phaseIterator.add(new AMD64ImageHeapAddressOptimizationPhase());
        }
    }
}
