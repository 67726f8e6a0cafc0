/*
 * Dataflow state for ClassInitCollector: the set of types whose initialization check has completed
 * normally on the current path. Each branch gets its own copy through clone. merge keeps only
 * types pending on every incoming path. afterSplit adds a type when the walk enters the normal
 * successor of an EnsureClassInitializedNode, together with its uninitialized superclasses and,
 * where relevant, interfaces that declare default methods.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.core.classinitialization.EnsureClassInitializedNode;

import java.util.List;

import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.collections.EconomicSet;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.AbstractMergeNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.graph.MergeableState;

final class InitState extends MergeableState<InitState> implements Cloneable {
    final CoreProviders providers;
    final EconomicSet<ResolvedJavaType> pendingInitTypes;

    InitState(CoreProviders providers, InitState original) {
        this.providers = providers;
        // Copies the set so that sibling branches never share or mutate each other's pending
        // types.
        this.pendingInitTypes = original == null ? EconomicSet.create() : EconomicSet.create(original.pendingInitTypes);
    }

    @Override
    public InitState clone() {
        return new InitState(providers, this);
    }

    @Override
    public boolean merge(AbstractMergeNode merge, List<InitState> withStates) {
        // Example: incoming states {A, B} and {A} merge to {A}, since only A is checked on both
        // paths.
        for (InitState state : withStates) {
            // only keep the intersection
            this.pendingInitTypes.retainAll(state.pendingInitTypes);
        }
        // Returning true tells the iterator the merged state is ready; loops still start with no
        // carried knowledge.
        return true;
    }

    @Override
    public void afterSplit(AbstractBeginNode node) {
        if (node.predecessor() instanceof EnsureClassInitializedNode) {
            EnsureClassInitializedNode predecessor = (EnsureClassInitializedNode) node.predecessor();
            // Only the normal successor marks the type; the exception successor is reached when
            // initialization fails, so nothing becomes pending there.
            if (predecessor.next() == node) {
                markPendingInit(predecessor.constantTypeOrNull(providers));
            }
        }
    }

    private void markPendingInit(ResolvedJavaType type) {
        if (type == null || type.isInitialized()) {
            // Only mark non-initialized types.
            return;
        }
        pendingInitTypes.add(type);
        if (type.isInterface()) {
            // The current analysis only handles the initialization of interface declaring default
            // methods.
            return;
        }
        // Recursion ends at a null superclass or at an already initialized type, which the first
        // check returns on.
        markPendingInit(type.getSuperclass());
        if (type.hasDefaultMethods()) {
            markInterfacesPending(type);
        }
    }

    /**
     * Walks superinterfaces recursively; an interface without default methods is not added, but
     * its own superinterfaces are still examined.
     */
    private void markInterfacesPending(ResolvedJavaType type) {
        for (ResolvedJavaType iface : type.getInterfaces()) {
            if (iface.declaresDefaultMethods() && !iface.isInitialized()) {
                pendingInitTypes.add(iface);
            }
            markInterfacesPending(iface);
        }
    }

    @Override
    public String toString() {
        return pendingInitTypes.toString();
    }
}
