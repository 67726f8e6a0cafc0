/*
 * Supplies the hot context and the high-tier phase used by the hot compile queue. createContext
 * runs a ProfileGuidedInliner over the universe to compute a plan, and installPhase wraps that
 * plan's sketches in a HostedInlineInfoMap and swaps it into the high-tier
 * ProfileGuidedInlinePhase. createPhase and installPhase both require the context to be an
 * InlineQueue.
 */
package com.oracle.svm.enterprise.hosted.hotcompile;

import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInlineStage;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.enterprise.hosted.phases.HostedInlineInfoMap;
import com.oracle.svm.enterprise.hosted.phases.ProfileGuidedInlinePhase;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.ListIterator;

import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.phases.PhaseSuite;
import jdk.graal.compiler.phases.tiers.HighTierContext;
import jdk.graal.compiler.phases.tiers.Suites;

/**
 * This class installs inlineInfo maps specified in the hot context into Graal compilation phase.
 */
public class HotInlineConfigurer implements HotPhaseProvider {

    @Override
    public HotCompilationContext createContext(HostedUniverse universe, PhaseSuite<HighTierContext> highTier,
                    RuntimeConfiguration runtimeConfig, DebugContext debugContext) {
        ProfileGuidedInliner inliner = new ProfileGuidedInliner(universe);
        return inliner.computePlan(highTier, runtimeConfig, debugContext);
    }

    @Override
    public PriorityInlineStage createPhase(HotCompilationContext hotContext, PhaseSuite<HighTierContext> highTier,
                    HostedUniverse universe, RuntimeConfiguration runtimeConfig, DebugContext debugContext) {
        return new HostedInlineInfoMap(((InlineQueue) hotContext).getSketches());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void installPhase(Suites suites, HotCompilationContext hotContext,
                    HostedUniverse universe, RuntimeConfiguration runtimeConfig, DebugContext debugContext) {
        PhaseSuite highTier = suites.getHighTier();
        // createPhase's result is cast back to the concrete map type that the new inlining phase
        // takes.
        HostedInlineInfoMap inlineInfo = (HostedInlineInfoMap) createPhase(hotContext, highTier, universe, runtimeConfig, debugContext);

        // Replace the existing inlining phase with one that uses the hot inline info
        ListIterator it = highTier.findPhase(ProfileGuidedInlinePhase.class);
        // findPhase leaves the iterator just after the match, so previous returns the existing
        // phase and steps back onto it; remove and add then put the replacement in the same slot,
        // keeping phase order. The high tier must already contain a ProfileGuidedInlinePhase.
        ProfileGuidedInlinePhase phase = (ProfileGuidedInlinePhase) it.previous();
        // The replacement is built from the old phase together with the hot inline info.
        ProfileGuidedInlinePhase newPhase = new ProfileGuidedInlinePhase(phase, inlineInfo);
        it.remove();
        it.add(newPhase);
    }
}
