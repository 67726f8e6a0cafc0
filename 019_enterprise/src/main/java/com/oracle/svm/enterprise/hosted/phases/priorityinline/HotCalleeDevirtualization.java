/*
 * Reports a hot target method and its probability for an invoke as a devirtualization candidate
 * without changing the invoke. Because devirtualize is empty, only the source position,
 * probability and target reach the priority inliner.
 */
package com.oracle.svm.enterprise.hosted.phases.priorityinline;

import com.oracle.graal.phases.preciseinline.priorityinline.nodes.devirtualization.Devirtualization;

import jdk.vm.ci.meta.ResolvedJavaMethod;

import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.Invoke;

public final class HotCalleeDevirtualization extends Devirtualization {
    private final Invoke invoke;
    private final ResolvedJavaMethod targetMethod;
    private final double probability;

    public HotCalleeDevirtualization(Invoke invoke, ResolvedJavaMethod targetMethod, double probability) {
        this.invoke = invoke;
        this.targetMethod = targetMethod;
        this.probability = probability;
    }

    @Override
    public NodeSourcePosition getSourcePosition() {
        // The position is read from the invoke on each call, so it follows the invoke's current
        // source position.
        return invoke.asNode().getNodeSourcePosition();
    }

    @Override
    public double getProbability() {
        return probability;
    }

    @Override
    protected void devirtualize(Invoke invoke) {
        /* The invoke is left unchanged. */
    }

    @Override
    protected ResolvedJavaMethod getTargetMethod() {
        return targetMethod;
    }
}
