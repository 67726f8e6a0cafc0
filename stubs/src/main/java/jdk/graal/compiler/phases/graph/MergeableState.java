// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.graph;

import java.util.List;

import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.AbstractMergeNode;

/** The state a graph iteration carries along: cloned at splits, merged at merges. */
public abstract class MergeableState<T> {
    @Override
    public abstract T clone();

    /** Merges the states that reach the merge from its other ends into this one. */
    public boolean merge(AbstractMergeNode merge, List<T> withStates) {
        // Keeps this state as it is and ignores the others, where the compiler's states combine
        // them.
        return true;
    }

    public void afterSplit(AbstractBeginNode node) {
    }
}
