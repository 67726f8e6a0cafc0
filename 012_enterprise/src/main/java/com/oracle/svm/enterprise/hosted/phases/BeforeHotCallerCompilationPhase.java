/*
 * Each run finds the prefix tree for the graph's method through the given function. It then
 * applies a profile phase built for that tree. The phase is created again on every run, so no tree
 * or phase state carries over between graphs.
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
 * Applies the PGO profiles to the graph of a hot caller, using the prefix tree that the profile
 * function provides for the compiled method.
 */
public class BeforeHotCallerCompilationPhase extends BasePhase<HighTierContext> {
    private final HostedUniverse universe;
    private final PGOProfilesLookup profilesLookup;
    /**
     * Maps a compiled method to the root of its prefix tree. It is called once for each run.
     */
    private final Function<HostedMethod, PrefixTree.PrefixTreeNode> profileFunction;

    public BeforeHotCallerCompilationPhase(HostedUniverse universe,
                    Function<HostedMethod, PrefixTree.PrefixTreeNode> profileFunction,
                    PGOProfilesLookup profilesLookup) {
        this.universe = universe;
        this.profilesLookup = profilesLookup;
        this.profileFunction = profileFunction;
    }

    @Override
    protected void run(StructuredGraph graph, HighTierContext context) {
        // Only graphs whose global profile provider marks them as hot callers may pass through
        // here. This is checked only when assertions are on.
        assert graph.globalProfileProvider().hotCaller() : "Should not be used on cold compilation units.";
        // The cast requires the graph's method to be a HostedMethod.
        PrefixTree.PrefixTreeNode prefixTree = profileFunction.apply((HostedMethod) graph.method());
        PGOApplyProfilesPhase.createForBeforeHotCompilationPhase(universe, prefixTree, profilesLookup).apply(graph, context);
    }
}
