/*
 * Walks a graph's fixed nodes in post order, carrying an InitState, and gathers
 * EnsureClassInitializedNodes that are redundant. A node counts as redundant when its constant
 * type is already pending in the state, that is, when an earlier check for the same type completed
 * normally on every path reaching it. RedundantInitRemovalPhase deletes the collected nodes.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.core.classinitialization.EnsureClassInitializedNode;

import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.collections.EconomicSet;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.graph.PostOrderNodeIterator;

final class ClassInitCollector extends PostOrderNodeIterator<InitState> {

    final EconomicSet<EnsureClassInitializedNode> initNodes = EconomicSet.create();

    ClassInitCollector(FixedNode start, CoreProviders providers) {
        // Starts from an empty pending set; types are added only as the walk leaves the normal
        // successor of an init node.
        super(start, new InitState(providers, null));
    }

    @Override
    protected void node(FixedNode node) {
        if (node instanceof EnsureClassInitializedNode) {
            EnsureClassInitializedNode ensureInitNode = (EnsureClassInitializedNode) node;
            // Null when the type is not a compile-time constant; such nodes are never collected.
            ResolvedJavaType type = ensureInitNode.constantTypeOrNull(state.providers);
            assert type == null || !type.isInitialized() : "EnsureClassInitializedNode should have been removed beforehand by Canonicalizer";
            // Example: two checks for type A in sequence. At the first, A is not yet pending,
            // because afterSplit adds it only at that node's successor, so only the second is
            // collected.
            if (type != null && state.pendingInitTypes.contains(type)) {
                initNodes.add(ensureInitNode);
            }
        }
    }
}
