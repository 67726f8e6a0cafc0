/*
 * Stores inlining weights per call-tree node, keyed by object identity, so two distinct nodes
 * never share a weight even if they compare equal. A node that was never given a weight reads as
 * 0.0.
 */
package com.oracle.svm.enterprise.hosted.phases.priorityinline;

import com.oracle.graal.phases.preciseinline.priorityinline.InliningContext;
import com.oracle.graal.phases.preciseinline.priorityinline.nodes.CallTreeNode;
import com.oracle.graal.phases.preciseinline.priorityinline.nodes.CutoffNode;

import java.util.Objects;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;

public class IdentityInlineWeights extends InlineWeights {
    private final EconomicMap<CallTreeNode, Double> weights = EconomicMap.create(Equivalence.IDENTITY_WITH_SYSTEM_HASHCODE);

    static IdentityInlineWeights weightsOf(InliningContext context) {
        // Throws ClassCastException if the context holds weights of another InlineWeights type.
        return (IdentityInlineWeights) context.getWeights();
    }

    public void setWeight(SubstrateCallTreeNode node, double value) {
        weights.put(node, value);
    }

    public double getWeight(CutoffNode node) {
        return Objects.requireNonNullElse(weights.get(node), 0.0);
    }
}
