/*
 * Walks the fixed nodes in post order from a start node, carrying an InitializedTypesState that
 * grows after each class initialization check and, at merges, keeps only the types known on every
 * incoming path. Any class initialization check whose constant type is already in that set is
 * collected as redundant, so later code can remove it.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.core.classinitialization.EnsureClassInitializedNode;

import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.collections.EconomicSet;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.graph.PostOrderNodeIterator;

final class RedundantClassInitializationCollector extends PostOrderNodeIterator<InitializedTypesState> {

    /**
     * Checks found redundant; filled by the walk.
     */
    final EconomicSet<EnsureClassInitializedNode> redundantNodes = EconomicSet.create();

    /**
     * The walk starts with an empty set of initialized types.
     */
    RedundantClassInitializationCollector(FixedNode start, CoreProviders providers) {
        super(start, new InitializedTypesState(providers, null));
    }

    @Override
    protected void node(FixedNode node) {
        if (node instanceof EnsureClassInitializedNode) {
            ResolvedJavaType constantType = ((EnsureClassInitializedNode) node).constantTypeOrNull(state.providers);

            /*
             * EnsureClassInitializedNode whose type is already initialized must have been removed
             * by Canonicalizer in advance.
             */
            assert constantType == null || !constantType.isInitialized() : "EnsureClassInitializedNode should have been removed beforehand by Canonicalizer";

            // Checks with no constant type are never collected, since their type is unknown.
            if (constantType != null && state.guaranteedInitTypes.contains(constantType)) {
                redundantNodes.add((EnsureClassInitializedNode) node);
            }
        }
    }
}
