/*
 * Hooks fuzzing coverage into the hosted compile queue. Just before each method's graph is
 * encoded, it asks the ProfilingInstrumentation singleton whether that method should be
 * instrumented. If so, it runs the singleton's instrumentation phase on the graph with the
 * high-tier context.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage.policies;

import com.oracle.svm.enterprise.hosted.profilingframework.instrument.ProfilingInstrumentation;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.tiers.HighTierContext;

public class CoverageCompilePolicy extends CompileQueue.Policy {

    public CoverageCompilePolicy(HostedUniverse universe) {
        super(universe);
    }

    @Override
    public void beforeEncode(HostedMethod method, StructuredGraph graph, HighTierContext context) {
        ProfilingInstrumentation instrumentation = ProfilingInstrumentation.singleton();
        if (instrumentation.shouldInstrument(method)) {
            instrumentation.getInstrumentationPhase().apply(graph, context);
        }
    }
}
