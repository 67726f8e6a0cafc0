/*
 * Decides per graph whether guard-hoisting loop duplication is attempted. With PGO enabled and a
 * hosted method, a graph prioritized by global profiles always qualifies. Otherwise such a method
 * qualifies unless its profiled call count is below the minimum-hotness option. Without PGO, or
 * for a non-hosted method, the decision is just the force option, which defaults to false.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.enterprise.core.graal.GuardHoistingLoopDuplicationPhase;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.Optional;

import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.phases.common.util.GlobalProfilesOptimizationUtility;

public class HostedGuardHoistingLoopDuplicationPolicies extends GuardHoistingLoopDuplicationPhase.Policies {

    public static class Options {
        public static final OptionKey<Boolean> ForceGuardHoistingLoopDuplicationWithoutPGO = new OptionKey<>(false);
    }

    @Override
    public boolean shouldTryDuplicationInMethod(StructuredGraph graph) {
        if (PGOFeature.isPGOEnabled() && graph.method() instanceof HostedMethod) {
            long minHotness = GuardHoistingLoopDuplicationPhase.Options.GuardHoistingLoopDuplicationMinHotness.getValue(graph.getOptions());
            if (GlobalProfilesOptimizationUtility.shouldPrioritizeForOptimization(graph)) {
                return true;
            }
            Optional<PGOProfilesLookup.ProfiledValue<Long>> callCount = PGOProfilesLookup.singleton().getCallCountProfile((HostedMethod) graph.method());
            // The test is strict: with minHotness 100, a count of 99 rejects the method and 100
            // passes. A method with no call-count profile also passes, because the empty Optional
            // yields false.
            if (callCount.map(PGOProfilesLookup.ProfiledValue::value).map(v -> v < minHotness).orElse(false)) {
                graph.getDebug().log(DebugContext.DETAILED_LEVEL, "don't try duplication: method callCount %s below limit of %d", callCount, minHotness);
                return false;
            }
            return true;
        } else {
            return Options.ForceGuardHoistingLoopDuplicationWithoutPGO.getValue(graph.getOptions());
        }
    }
}
