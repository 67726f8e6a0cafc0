/*
 * Runs only on hot-caller compilation units. It maps the graph's method to the profile context of
 * its compilation root through the supplied function. It then builds a PGO profile-application
 * phase from that context, the universe and the profile lookup, and applies it to the same graph
 * and context. All three fields are fixed at construction, so one instance can serve many graphs.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.enterprise.hosted.cai.PrefixTree;
import com.oracle.svm.enterprise.hosted.pgo.phases.PGOApplyProfilesPhase;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.function.Function;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;

/**
 * Applies the PGO profiles to a hot-caller compilation unit, using the context of its compilation
 * root.
 */
public class BeforeHotCallerCompilationPhase extends BasePhase<HighTierContext> {
    private final HostedUniverse universe;
    private final PGOProfilesLookup pgoProfiles;
    private final Function<HostedMethod, PrefixTree.Cursor> methodContextProvider;

    public BeforeHotCallerCompilationPhase(HostedUniverse universe, Function<HostedMethod, PrefixTree.Cursor> methodContextProvider, PGOProfilesLookup pgoProfiles) {
        this.universe = universe;
        this.pgoProfiles = pgoProfiles;
        this.methodContextProvider = methodContextProvider;
    }

    @Override
    protected void run(StructuredGraph graph, HighTierContext context) {
        // This assertion is the precondition that the graph's global profile provider reports a
        // hot caller; with assertions disabled, a cold unit is not rejected here.
        assert graph.globalProfileProvider().hotCaller() : "Should not be used on cold compilation units.";

        // The cast requires graph.method() to be a HostedMethod; any other method type throws
        // ClassCastException before a context is looked up.
        PrefixTree.Cursor compilationRootContext = methodContextProvider.apply((HostedMethod) graph.method());
        PGOApplyProfilesPhase.createForBeforeHotCompilationPhase(universe, compilationRootContext, pgoProfiles).apply(graph, context);
    }
}
