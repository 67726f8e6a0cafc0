/*
 * Runs a profiling instrumentation phase on a hosted method's graph just before it is encoded. It
 * does so only when three things hold: the method is not a deoptimization target, its declaring
 * class is not in the profiled-class set from ProfilingSupport, and the runtime profile's metadata
 * builder accepts its class name.
 */
package com.oracle.svm.enterprise.hosted.profiling.policies;

import com.oracle.svm.enterprise.hosted.profiling.phases.ProfilingInstrumentationPhase;
import com.oracle.svm.enterprise.profiling.ProfilingSupport;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.code.SubstrateCompilationDirectives;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.Set;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;

public class InstrumentationPolicy extends CompileQueue.Policy {
    public InstrumentationPolicy(HostedUniverse universe) {
        super(universe);
    }

    @Override
    public void beforeEncode(HostedMethod method, StructuredGraph graph, HighTierContext context) {
        Set<Class<?>> profiledClasses = ProfilingSupport.getProfiledClasses();
        // All three conditions must hold. The profiled-class set and the name filter are fetched
        // again for every method, so neither is cached by this policy.
        if (!SubstrateCompilationDirectives.isDeoptTarget(method)
                && !profiledClasses.contains(method.getDeclaringClass().getJavaClass())
                &&
                ProfilingRuntimeProfile.metadataBuilder().shouldInclude(method.getDeclaringClass().toJavaName())) {
            instrument(graph, context);
        }
    }

    /**
     * A fresh phase and canonicalizer are created on each call, so no phase state carries over
     * from one method's graph to the next.
     */
    private static void instrument(StructuredGraph graph, HighTierContext context) {
        new ProfilingInstrumentationPhase(CanonicalizerPhase.create()).apply(graph, context);
    }
}
