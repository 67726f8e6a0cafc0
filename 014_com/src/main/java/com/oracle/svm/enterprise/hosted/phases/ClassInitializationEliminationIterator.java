/*
 * Walks fixed nodes in post order from a start node, carrying a per-path set of types whose
 * initialization check has already run on every path reaching the current node. Each
 * EnsureClassInitializedNode whose constant type is already in that set is a repeat and is
 * recorded in nodesToBeRemoved. The walk only collects nodes; deleting them is left to the caller
 * after apply() returns.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.core.classinitialization.EnsureClassInitializedNode;
import com.oracle.svm.core.classinitialization.TypeReachedProvider;

import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.graph.PostOrderNodeIterator;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.collections.EconomicSet;

final class ClassInitializationEliminationIterator extends PostOrderNodeIterator<ClassInitializationEliminationState> {
    final EconomicSet<EnsureClassInitializedNode> nodesToBeRemoved = EconomicSet.create();

    ClassInitializationEliminationIterator(FixedNode start, CoreProviders providers) {
        // No prototype is passed, so the walk starts with an empty set of initialized types.
        super(start, new ClassInitializationEliminationState(providers, null));
    }

    @Override
    protected void node(FixedNode node) {
        if (node instanceof EnsureClassInitializedNode initNode) {
            TypeReachedProvider typeReachedProvider = (TypeReachedProvider) state.providers.getConstantReflection();
            ResolvedJavaType initType = initNode.constantTypeOrNull(state.providers.getConstantReflection());
            assert initType == null || !initType.isInitialized() ||
                            typeReachedProvider.initializationCheckRequired(initType) : "EnsureClassInitializedNode should have been removed beforehand by Canonicalizer. Type: " +
                                            initType.getName();
            // A null type means the class is not a compile-time constant, so the check is kept.
            // The set only gains a type after control leaves an earlier check, so a match means an
            // identical check already ran.
            if (initType != null && state.dominatingInitializations.contains(initType)) {
                nodesToBeRemoved.add(initNode);
            }
        }
    }
}
