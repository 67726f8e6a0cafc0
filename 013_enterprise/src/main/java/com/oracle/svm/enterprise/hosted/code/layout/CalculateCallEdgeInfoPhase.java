/*
 * Records, for each caller graph, which methods it calls, without weighing them by frequency.
 * Every callee named by a CallTargetNode or an Invoke in the graph gets the count 1 in a map
 * stored in CallEdgeProfiles; calls from a method to itself are skipped. notApplicableTo marks the
 * phase as not applicable until final partial escape analysis has run.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.graal.vector.replacements.CallTargetNode;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.Optional;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.GraphState;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;

public class CalculateCallEdgeInfoPhase extends BasePhase<CoreProviders> {
    final CallEdgeProfiles callEdgeProfiles;

    public CalculateCallEdgeInfoPhase(CallEdgeProfiles callEdgeProfiles) {
        this.callEdgeProfiles = callEdgeProfiles;
    }

    public Optional<NotApplicable> notApplicableTo(GraphState graphState) {
        return NotApplicable.unlessRunAfter(this, GraphState.StageFlag.FINAL_PARTIAL_ESCAPE, graphState);
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders coreProviders) {
        HostedMethod caller = (HostedMethod) graph.method();
        assert callEdgeProfiles.isUnrecorded(caller) : "Caller-callee count should not be overwritten: double entry for " + caller;
        EconomicMap<HostedMethod, Long> callCounts = EconomicMap.create(Equivalence.IDENTITY);
        for (Node n : graph.getNodes()) {
            HostedMethod callee = targetOf(n);
            // Repeated calls to one callee put 1 again, so the value marks that an edge exists
            // rather than counting calls.
            if (callee != null && !callee.equals(caller)) {
                callCounts.put(callee, 1L);
            }
        }
        callEdgeProfiles.record(caller, callCounts);
    }

    private static HostedMethod targetOf(Node node) {
        if (node instanceof CallTargetNode) {
            return (HostedMethod) ((CallTargetNode) node).getTargetMethod();
        } else if (node instanceof Invoke) {
            return (HostedMethod) ((Invoke) node).getTargetMethod();
        }
        // Nodes of any other kind name no callee and are skipped by run.
        return null;
    }
}
