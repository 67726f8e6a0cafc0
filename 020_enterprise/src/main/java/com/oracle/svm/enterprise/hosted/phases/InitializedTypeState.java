/*
 * Tracks the set of types whose initialization check has already been passed along the control
 * flow walked by InitCheckCollector. The successor of each EnsureClassInitializedNode adds that
 * node's constant type, its superclass chain and, for classes with default methods, the
 * superinterfaces that declare default methods. Types that are already initialized are skipped. At
 * merges, only types present on every incoming path remain. Copies give each branch after a split
 * its own set.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.core.classinitialization.EnsureClassInitializedNode;

import java.util.List;

import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.AbstractMergeNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.graph.MergeableState;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.collections.EconomicSet;

final class InitializedTypeState extends MergeableState<InitializedTypeState> implements Cloneable {

    final CoreProviders providers;
    final EconomicSet<ResolvedJavaType> types;

    InitializedTypeState(CoreProviders providers, InitializedTypeState original) {
        this.providers = providers;
        // A new set is made even when copying, so changes made in one branch never affect another.
        this.types = original == null ? EconomicSet.create() : EconomicSet.create(original.types);
    }

    public InitializedTypeState copy() {
        return new InitializedTypeState(providers, this);
    }

    @Override
    public boolean merge(AbstractMergeNode merge, List<InitializedTypeState> withStates) {
        for (InitializedTypeState state : withStates) {
            // Intersection over all incoming states. For example, {A, B} here and {B, C} incoming
            // leave {B}.
            types.retainAll(state.types);
        }
        // Returns true because the merged state is complete once every incoming state is retained.
        return true;
    }

    @Override
    public void afterSplit(AbstractBeginNode node) {
        // Only the begin node that is the check's normal successor adds a type. The exception
        // edge's begin is not its next, so a check that threw adds nothing.
        if (node.predecessor() instanceof EnsureClassInitializedNode initNode && initNode.next() == node) {
            addUninitializedType(initNode.constantTypeOrNull(providers.getConstantReflection()));
        }
    }

    private void addUninitializedType(ResolvedJavaType type) {
        // Reaching an initialized type also stops the walk up the superclass chain. For example,
        // with C extending B, B extending A, and B initialized, only C is added.
        if (type == null || type.isInitialized()) {
            return;
        }

        types.add(type);
        if (!type.isInterface()) {
            addUninitializedType(type.getSuperclass());
            if (type.hasDefaultMethods()) {
                addDefaultMethodInterfaces(type);
            }
        }
    }

    /**
     * Walks all superinterfaces recursively. It adds those that declare default methods and are
     * not yet initialized, and still searches further up through interfaces that do not qualify.
     */
    private void addDefaultMethodInterfaces(ResolvedJavaType type) {
        for (ResolvedJavaType interf : type.getInterfaces()) {
            if (interf.declaresDefaultMethods() && !interf.isInitialized()) {
                types.add(interf);
            }
            addDefaultMethodInterfaces(interf);
        }
    }

    @Override
    public String toString() {
        return types.toString();
    }

    @Override
    public InitializedTypeState clone() {
        return copy();
    }
}
