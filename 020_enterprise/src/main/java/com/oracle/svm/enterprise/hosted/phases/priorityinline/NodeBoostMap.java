/*
 * Holds a boost for each CallNode, keyed by object identity and attached to a CallTree as its
 * policy data. Only positive weights are stored, a later positive weight replaces an earlier one,
 * and a node without an entry reads as 0.
 */
package com.oracle.svm.enterprise.hosted.phases.priorityinline;

import com.oracle.graal.phases.preciseinline.priorityinline.CallTree;
import com.oracle.graal.phases.preciseinline.priorityinline.nodes.CallNode;

import java.util.Objects;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;

/**
 * A simple map for storing boost values for {@link CallNode}s.
 */
public class NodeBoostMap extends PriorityInlineInfo {
    private final EconomicMap<CallNode, Double> boosts = EconomicMap.create(Equivalence.IDENTITY_WITH_SYSTEM_HASHCODE);

    static NodeBoostMap fromContext(CallTree graphContext) {
        // The tree's policy data must be a NodeBoostMap, or this cast throws ClassCastException.
        return (NodeBoostMap) graphContext.getPolicyData();
    }

    public void addBoost(CallNode node, double weight) {
        if (weight > 0) {
            boosts.put(node, weight);
        }
    }

    public double getBoost(CallNode node) {
        return Objects.requireNonNullElse(boosts.get(node), 0.0);
    }
}
