/*
 * Runs as a high-tier phase on hot compilation units only. It looks up the compiled method's PGO
 * profile through the supplied function, then hands the graph to a fresh PGOApplyProfilesPhase
 * built from that profile, the hosted universe and the profiles lookup.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.enterprise.hosted.pgo.model.PGOMethodProfile;
import com.oracle.svm.enterprise.hosted.pgo.phases.PGOApplyProfilesPhase;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.function.Function;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;

/**
 * Applies the PGO profiles of the compiled method to the graphs of hot compilation units.
 */
public class BeforeHotCallerCompilationPhase extends BasePhase<HighTierContext> {
    private final HostedUniverse universe;
    private final PGOProfilesLookup profilesLookup;
    private final Function<HostedMethod, PGOMethodProfile> profileFunction;

    public BeforeHotCallerCompilationPhase(HostedUniverse universe, Function<HostedMethod, PGOMethodProfile> profileFunction, PGOProfilesLookup profilesLookup) {
        this.universe = universe;
        this.profilesLookup = profilesLookup;
        this.profileFunction = profileFunction;
    }

    protected void applyProfiles(StructuredGraph newGraph, HighTierContext highTierContext) {
        // A graph whose global profile provider does not mark it as a hot caller trips this
        // assertion when assertions are enabled.
        assert newGraph.globalProfileProvider().hotCaller() : "Should not be used on cold compilation units.";
        // The graph's method is cast to HostedMethod, so the phase expects graphs of hosted
        // methods, and the function's result is passed on without a null check.
        PGOMethodProfile profile = profileFunction.apply((HostedMethod) newGraph.method());
        // A new delegate phase is built on every call because the profile differs per compiled
        // method.
        new PGOApplyProfilesPhase(universe, profile, profilesLookup).apply(newGraph, highTierContext);
    }

    @Override
    protected void run(StructuredGraph newGraph, HighTierContext context) {
        applyProfiles(newGraph, context);
    }
}
