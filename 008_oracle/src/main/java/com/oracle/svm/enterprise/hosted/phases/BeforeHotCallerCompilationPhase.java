/*
 * Runs, as a high-tier phase, the profile-application step for a graph compiled as a hot caller.
 * run delegates to applyProfiles, which looks up the root profile node of the graph's method
 * through the supplied function. It then applies a fresh PGOApplyProfilesPhase, built from the
 * universe, that root and the profile lookup, to the same graph and context. The graph's method
 * must be a HostedMethod, since it is cast before the lookup.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.enterprise.hosted.pgo.calltree.ProfileNode;
import com.oracle.svm.enterprise.hosted.pgo.phases.PGOApplyProfilesPhase;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.function.Function;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;

/**
 * Applies profile information before compiling a hot caller method.
 */
public class BeforeHotCallerCompilationPhase extends BasePhase<HighTierContext> {
    private final HostedUniverse hostedUniverse;
    private final PGOProfilesLookup profilesLookup;
    private final Function<HostedMethod, ProfileNode> profileFunction;

    public BeforeHotCallerCompilationPhase(HostedUniverse hostedUniverse, Function<HostedMethod, ProfileNode> profileFunction, PGOProfilesLookup profilesLookup) {
        this.hostedUniverse = hostedUniverse;
        this.profilesLookup = profilesLookup;
        this.profileFunction = profileFunction;
    }

    protected void applyProfiles(StructuredGraph graph, HighTierContext context) {
        // The check only runs with assertions enabled; without them a cold graph also reaches the
        // profile lookup.
        assert graph.globalProfileProvider().hotCaller() : "Should not be used on cold compilation units.";
        final ProfileNode rootProfile = profileFunction.apply((HostedMethod) graph.method());
        // A new inner phase is built per graph because its root profile depends on the method
        // being compiled.
        new PGOApplyProfilesPhase(hostedUniverse, rootProfile, profilesLookup).apply(graph, context);
    }

    @Override
    protected void run(StructuredGraph graph, HighTierContext context) {
        applyProfiles(graph, context);
    }
}
