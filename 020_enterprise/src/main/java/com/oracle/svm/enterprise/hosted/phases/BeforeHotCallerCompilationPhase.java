/*
 * Applies collected profiles to a hot caller's graph before it is compiled. run passes the graph's
 * method, cast to HostedMethod, to the supplied function to get the root call context, builds a
 * PGOApplyProfilesPhase from that context, the stored universe and the profiles lookup, and
 * applies it to the same graph and tier context. An assertion restricts use to graphs whose global
 * profile provider reports a hot caller.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.enterprise.hosted.cai.CallPrefixTree.CallContext;
import com.oracle.svm.enterprise.hosted.pgo.phases.PGOApplyProfilesPhase;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.function.Function;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;

/**
 * Applies {@link PGOApplyProfilesPhase} to the graph of a hot caller, using the call context of the
 * compiled method.
 */
public class BeforeHotCallerCompilationPhase extends BasePhase<HighTierContext> {

    private final HostedUniverse universe;
    private final PGOProfilesLookup profilesLookup;
    private final Function<HostedMethod, CallContext> contextProvider;

    public BeforeHotCallerCompilationPhase(HostedUniverse universe, Function<HostedMethod, CallContext> contextProvider, PGOProfilesLookup profilesLookup) {
        this.universe = universe;
        this.profilesLookup = profilesLookup;
        this.contextProvider = contextProvider;
    }

    @Override
    protected void run(StructuredGraph graph, HighTierContext context) {
        assert graph.globalProfileProvider().hotCaller() : "Should not be used on cold compilation units.";
        var root = contextProvider.apply((HostedMethod) graph.method());

        var phase = PGOApplyProfilesPhase.createForBeforeHotCompilationPhase(universe, root, profilesLookup);
        phase.apply(graph, context);
    }
}
