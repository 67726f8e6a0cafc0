/*
 * Records one devirtualization choice: a fixed target method for an Invoke, together with the
 * probability that the inliner assigns to it. The invoke, target and probability are kept exactly
 * as passed in and returned unchanged. The position is read from the invoke's node each time it is
 * requested.
 */
package com.oracle.svm.enterprise.hosted.phases.priorityinline;

import com.oracle.graal.phases.preciseinline.priorityinline.nodes.devirtualization.Devirtualization;

import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.Invoke;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Devirtualizes an {@link Invoke} to a given target method with a given probability.
 */
public final class WeightedDevirtualization extends Devirtualization {
    private final Invoke invoke;
    private final ResolvedJavaMethod targetMethod;
    private final double probability;

    public WeightedDevirtualization(Invoke invoke, ResolvedJavaMethod targetMethod, double probability) {
        this.invoke = invoke;
        this.targetMethod = targetMethod;
        this.probability = probability;
    }

    @Override
    public NodeSourcePosition getPosition() {
        // Derived from the invoke on each call, so it reflects the node's current source position
        // rather than a copy taken at construction.
        return invoke.asNode().getNodeSourcePosition();
    }

    @Override
    public double getProbability() {
        return probability;
    }

    @Override
    protected void processInvoke(Invoke i) {
    }

    @Override
    protected ResolvedJavaMethod getTargetMethod() {
        return targetMethod;
    }
}
