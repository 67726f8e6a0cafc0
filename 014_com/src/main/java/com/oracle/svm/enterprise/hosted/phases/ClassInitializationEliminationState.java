package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.core.classinitialization.EnsureClassInitializedNode;

import java.util.List;

import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.AbstractMergeNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.graph.MergeableState;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.collections.EconomicSet;

/**
 * The elimination requires an analysis for the state, which is a set of class that have
 * dominating initialization node ({@link EnsureClassInitializedNode}).
 */
final class ClassInitializationEliminationState extends MergeableState<ClassInitializationEliminationState> implements Cloneable {

    /**
     * Needed in order to lookup types.
     */
    final CoreProviders providers;

    /**
     * Types known to be initialized on every path reaching the current node.
     */
    final EconomicSet<ResolvedJavaType> dominatingInitializations;

    ClassInitializationEliminationState(CoreProviders providers, ClassInitializationEliminationState prototype) {
        this.providers = providers;
        // Copies the prototype's set so that branch states diverge independently after a split.
        this.dominatingInitializations = prototype == null ? EconomicSet.create() : EconomicSet.create(prototype.dominatingInitializations);
    }

    @Override
    public ClassInitializationEliminationState clone() {
        return new ClassInitializationEliminationState(providers, this);
    }

    @Override
    public boolean merge(AbstractMergeNode merge, List<ClassInitializationEliminationState> withStates) {
        // Intersection: a type stays dominating only if every merged predecessor initialized it.
        // With {A,B} and {B}, the merge keeps {B}.
        for (ClassInitializationEliminationState other : withStates) {
            dominatingInitializations.retainAll(other.dominatingInitializations);
        }
        // Always true: no merge predecessor is ever rejected.
        return true;
    }

    @Override
    public void afterSplit(AbstractBeginNode node) {
        // Only the normal successor counts; the exception successor is reached when initialization
        // failed, so the type is not initialized there.
        if (node.predecessor() instanceof EnsureClassInitializedNode initNode && initNode.next() == node) {
            addWithSupertypes(initNode.constantTypeOrNull(providers.getConstantReflection()));
        }
    }

    private void addWithSupertypes(ResolvedJavaType initType) {
        // Null means non-constant type; already-initialized types need no tracking, and recursion
        // stops at them.
        if (initType == null || initType.isInitialized()) {
            return;
        }

        dominatingInitializations.add(initType);

        // Interfaces are recorded only for themselves; their superinterfaces are not added from
        // this branch.
        if (!initType.isInterface()) {
            // The superclass initializations are guaranteed to happen only if this class
            // initialization check is executed.
            // Interfaces that do not declare default methods will not be initialized.
            addWithSupertypes(initType.getSuperclass());

            if (initType.hasDefaultMethods()) {
                addSuperInterfaces(initType);
            }
        }
    }

    private void addSuperInterfaces(ResolvedJavaType initType) {
        /*
         * Recursively add superinterfaces that declare default methods
         */
        for (ResolvedJavaType iface : initType.getInterfaces()) {
            // Interfaces without default methods are skipped but still recursed into, since their
            // own superinterfaces may declare defaults.
            if (iface.declaresDefaultMethods() && !iface.isInitialized()) {
                dominatingInitializations.add(iface);
            }
            addSuperInterfaces(iface);
        }
    }

    @Override
    public String toString() {
        return dominatingInitializations.toString();
    }
}
