/*
 * Walks the fixed nodes of a graph from its start node in post order, carrying an
 * InitializedTypeState. It collects each EnsureClassInitializedNode whose constant type is already
 * in the state's set, because on every path reaching it a check for that type was passed earlier.
 * Checks without a constant type are never collected. The collected nodes are only recorded in
 * initNodes, and ClassInitializationEliminationPhase removes them after the walk.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.core.classinitialization.EnsureClassInitializedNode;
import com.oracle.svm.core.classinitialization.TypeReachedProvider;

import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.graph.PostOrderNodeIterator;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.collections.EconomicSet;

final class InitCheckCollector extends PostOrderNodeIterator<InitializedTypeState> {

    final EconomicSet<EnsureClassInitializedNode> initNodes = EconomicSet.create();

    InitCheckCollector(FixedNode start, CoreProviders context) {
        super(start, new InitializedTypeState(context, null));
    }

    @Override
    protected void node(FixedNode node) {
        if (node instanceof EnsureClassInitializedNode initNode) {
            // The constant reflection provider is cast to TypeReachedProvider, so the hosted
            // provider must implement that interface; it is used only by the assertion below.
            TypeReachedProvider typeProvider = (TypeReachedProvider) state.providers.getConstantReflection();
            ResolvedJavaType initType = initNode.constantTypeOrNull(state.providers.getConstantReflection());

            assert initType == null || !initType.isInitialized() || typeProvider.initializationCheckRequired(initType) : "EnsureClassInitializedNode should have been removed beforehand by Canonicalizer. Type: " +
                    initType.getName();

            // At this point the state holds only types added by checks that dominate this node, so
            // this node's own type is not yet included.
            if (initType != null && state.types.contains(initType)) {
                initNodes.add(initNode);
            }
        }
    }
}
