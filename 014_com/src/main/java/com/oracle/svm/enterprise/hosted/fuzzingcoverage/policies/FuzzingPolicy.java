/*
 * Compile-queue policy that, just before a hosted method's graph is encoded, may run the
 * instrumentation singleton's high-tier phase on that graph.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage.policies;

import com.oracle.svm.enterprise.hosted.profilingframework.instrument.Instrumentation;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;

public class FuzzingPolicy extends CompileQueue.Policy {
    public FuzzingPolicy(final HostedUniverse universe) {
        super(universe);
    }

    /**
     * The phase runs in place on the graph that is about to be encoded, so any instrumentation it
     * adds is part of the encoded code.
     */
    @Override
    public void beforeEncode(final HostedMethod hMethod, final StructuredGraph graph, final HighTierContext context) {
        final Instrumentation instrumentation = Instrumentation.singleton();
        // highTierInstrumentationPhase can be null.
        final BasePhase<CoreProviders> highTierInstrumentationPhase = instrumentation.highTierInstrumentationPhase();

        // Both checks are needed: with no phase there is nothing to run, and the singleton decides
        // per method whether to instrument. In either case the graph is encoded unchanged.
        if (highTierInstrumentationPhase != null && instrumentation.shouldInstrument(hMethod)) {
            highTierInstrumentationPhase.apply(graph, context);
        }
    }
}
