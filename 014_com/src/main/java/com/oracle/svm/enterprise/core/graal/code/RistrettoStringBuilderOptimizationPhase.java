/*
 * StringBuilder optimization phase for Ristretto. It supplies a factory that inlines the remaining
 * invokes with the Ristretto inlining phase, using the graph's options and passing the existing
 * invokes on to the forced-inlining check.
 */
package com.oracle.svm.enterprise.core.graal.code;

import com.oracle.graal.enterprise.phases.strings.StringBuilderOptimizationPhase;

import java.util.List;

import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.common.AbstractInliningPhase;

import org.graalvm.collections.EconomicSet;

final class RistrettoStringBuilderOptimizationPhase extends StringBuilderOptimizationPhase {
    RistrettoStringBuilderOptimizationPhase() {
        super(RistrettoStringBuilderOptimizationPhase::createRemainingInvokeInliningPhase);
    }

    private static AbstractInliningPhase createRemainingInvokeInliningPhase(StructuredGraph graph, List<Invoke> invokes, EconomicSet<Invoke> existingInvokes) {
        return EnterpriseRistrettoSuitesAdapter.createRistrettoInliningPhase(invokes, graph.getOptions(), existingInvokes);
    }
}
