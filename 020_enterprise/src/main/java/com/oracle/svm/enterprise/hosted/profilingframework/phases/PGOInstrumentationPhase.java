/*
 * Profiling pass that adds the entry probe, then branch, indirect-call, optional type-check and
 * monitor-enter probes, in that order.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.phases;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;

public final class PGOInstrumentationPhase extends CommonInstrumentationPhase {

    private final boolean typeChecksEnabled;

    public PGOInstrumentationPhase(boolean typeChecksEnabled) {
        this.typeChecksEnabled = typeChecksEnabled;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        addEntryProbe(graph);
        instrumentBranches(graph);
        instrumentIndirectCalls(graph);
        // Type-check probes require scheduling the graph, so this step runs only when the
        // constructor flag enables it.
        if (typeChecksEnabled) {
            instrumentTypeChecks(graph);
        }
        instrumentMonitorEnters(graph);
    }
}
