/*
 * Decides whether the guard hoisting loop duplication phase should duplicate a graph. When PGO is
 * enabled and the graph belongs to a hosted method, a graph with hot global self time is accepted
 * at once. Otherwise the graph is rejected only when a call-count profile exists and lies below
 * the phase's minimum hotness option. Without PGO, or for a method that is not a HostedMethod, the
 * answer is the force option declared here, which defaults to false.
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
import jdk.graal.compiler.phases.common.util.OptimizationUtility;

public class GuardHoistingDuplicationPolicy extends GuardHoistingLoopDuplicationPhase.LoopDuplicationPolicy {

    public static class DuplicationOptions {
        /**
         * Read from the graph's own option values in shouldDuplicate;
         * GuardHoistingOptionDescriptors publishes it under the name
         * ForceGuardHoistingLoopDuplicationWithoutPGO.
         */
        public static final OptionKey<Boolean> forceDuplicationWithoutPGO = new OptionKey<>(false);
    }

    @Override
    public boolean shouldDuplicate(StructuredGraph graph) {
        if (PGOFeature.isPGOEnabled() && graph.method() instanceof HostedMethod m) {
            long min = GuardHoistingLoopDuplicationPhase.Options.minHotness.getValue(graph.getOptions());
            if (OptimizationUtility.hotGlobalSelfTime(graph)) {
                return true;
            }
            Optional<PGOProfilesLookup.ProfiledValue<Long>> methodCallCount = PGOProfilesLookup.singleton().getCallCountProfile(m);
            // An absent profile maps to false, so methods without a call count are accepted. The
            // comparison is strict: with a minimum of 100, a count of 40 rejects the method and a
            // count of exactly 100 accepts it.
            if (methodCallCount.map(PGOProfilesLookup.ProfiledValue::value).map(value -> value < min).orElse(false)) {
                graph.getDebug().log(DebugContext.DETAILED_LEVEL,
                        "don't try duplication: method callCount %s below limit of %d",
                        methodCallCount, min);
                return false;
            }
            return true;
        }
        /* without PGO, duplication is only considered when forced */
        return DuplicationOptions.forceDuplicationWithoutPGO.getValue(graph.getOptions());
    }
}
