package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.Optional;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.GraphState;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;

/**
 * Calculates the edges of the call graph in terms of the set of methods called directly from the
 * caller method's graph. Each callee other than the caller itself is recorded with a count of 1 in
 * the {@link CallEdgeMap}, no matter how often it is called.
 *
 * This expects a graph after the final partial escape analysis.
 */
public class CalculateCallEdgeInfoPhase extends BasePhase<CoreProviders> {

    /**
     * Edges of calls in terms of information. Set of caller-callee edges where the value marks that
     * the caller calls the callee. {@link CallEdgeMap} is passed to this phase to be set with the
     * caller-callee edges.
     */
    final CallEdgeMap callEdgeMap;

    public CalculateCallEdgeInfoPhase(CallEdgeMap callEdgeMap) {
        this.callEdgeMap = callEdgeMap;
    }

    @Override
    public Optional<NotApplicable> notApplicableTo(GraphState graphState) {
        // The phase only applies once final partial escape analysis has run, so the invokes seen
        // are the ones that remain.
        return NotApplicable.unlessRunAfter(this, GraphState.StageFlag.FINAL_PARTIAL_ESCAPE, graphState);
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        HostedMethod callerMethod = (HostedMethod) graph.method();

        assert callEdgeMap.isUnrecorded(callerMethod) : "CalculateCallEdgeInfoPhase: Caller-callee count should not be overwritten: double entry for " + callerMethod;

        var calleeSet = EconomicMap.<HostedMethod, Long> create(Equivalence.IDENTITY);

        // all nodes of the graph are visited, independent of the control flow
        for (Node n : graph.getNodes()) {
            HostedMethod calleeMethod = directCallTarget(n);
            // Self calls are left out; a callee found again just overwrites its 1 with another 1.
            if (calleeMethod != null && !calleeMethod.equals(callerMethod)) {
                calleeSet.put(calleeMethod, 1L);
            }
        }

        this.callEdgeMap.record(callerMethod, calleeSet);

    }

    private static HostedMethod directCallTarget(Node n) {
        // Indirect calls are ignored, so this map only holds statically known targets.
        if (n instanceof Invoke && ((Invoke) n).getInvokeKind().isDirect()) {
            return (HostedMethod) ((Invoke) n).getTargetMethod();
        } else {
            return null;
        }
    }

}
