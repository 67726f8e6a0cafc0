package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.core.classinitialization.EnsureClassInitializedNode;

import java.util.List;

import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.collections.EconomicSet;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.AbstractMergeNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.graph.MergeableState;

/**
 * The set of types known to be initialized at a program point, used for dataflow over fixed nodes.
 */
final class InitializedTypesState extends MergeableState<InitializedTypesState> implements Cloneable {

    final CoreProviders providers;
    final EconomicSet<ResolvedJavaType> guaranteedInitTypes;

    InitializedTypesState(CoreProviders providers, InitializedTypesState other) {
        this.providers = providers;
        // Copies the set so that the states of different branches never share one mutable set.
        this.guaranteedInitTypes = other == null ? EconomicSet.create() : EconomicSet.create(other.guaranteedInitTypes);
    }

    public InitializedTypesState copy() {
        return new InitializedTypesState(providers, this);
    }

    @Override
    public boolean merge(AbstractMergeNode merge, List<InitializedTypesState> withStates) {
        for (InitializedTypesState other : withStates) {
            guaranteedInitTypes.retainAll(other.guaranteedInitTypes);
        }

        return true;
    }

    /**
     * If the predecessor of the begin node is an {@link EnsureClassInitializedNode} whose next
     * node is this begin node, the type associated with the {@link EnsureClassInitializedNode}
     * can be regarded as initialized.
     *
     * @param split the begin node after which the state is updated
     */
    @Override
    public void afterSplit(AbstractBeginNode split) {
        if (split.predecessor() instanceof EnsureClassInitializedNode) {
            EnsureClassInitializedNode node = (EnsureClassInitializedNode) split.predecessor();
            if (node.next() == split) {

                /*
                 * Add the class being initialized to the set of initialized classes, together with
                 * its superclasses and the interfaces that declare default methods.
                 */
                addInitializedTypes(node.constantTypeOrNull(providers));
            }
        }
    }

    private void addInitializedTypes(ResolvedJavaType klass) {
        // Types already initialized at build time are left out, since checks for them are removed
        // earlier by canonicalization.
        if (klass == null || klass.isInitialized()) {
            return;
        }
        guaranteedInitTypes.add(klass);

        // Interfaces do not pull in superinterfaces here. For classes, the superclass chain and
        // default-method interfaces are added because initializing the class initializes them
        // first.
        if (!klass.isInterface()) {
            addInitializedTypes(klass.getSuperclass());

            if (klass.hasDefaultMethods()) {
                addInterfaceDefaults(klass);
            }
        }
    }

    private void addInterfaceDefaults(ResolvedJavaType klass) {
        ResolvedJavaType[] interfaces = klass.getInterfaces();
        for (ResolvedJavaType iface : interfaces) {
            // Every superinterface is visited, but only those declaring default methods are added,
            // because only those are initialized along with an implementing class.
            if (iface.declaresDefaultMethods() && !iface.isInitialized()) {
                guaranteedInitTypes.add(iface);
            }
            addInterfaceDefaults(iface);
        }
    }

    @Override
    public String toString() {
        return guaranteedInitTypes.toString();
    }

    @Override
    public Object clone() {
        return copy();
    }
}
