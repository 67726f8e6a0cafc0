// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.graph;

import jdk.graal.compiler.nodes.FixedNode;

/** Visits the fixed nodes from a start node on, carrying a state. */
public abstract class PostOrderNodeIterator<T extends MergeableState<T>> {
    protected final FixedNode start;
    protected T state;

    public PostOrderNodeIterator(FixedNode start, T initialState) {
        this.start = start;
        this.state = initialState;
    }

    protected abstract void node(FixedNode node);

    /**
     * Visits each fixed node reachable from the start once, in control-flow order; every branch
     * of a split goes on with its own copy of the state.
     */
    public void apply() {
        java.util.Set<FixedNode> visited = new java.util.HashSet<>();
        java.util.Deque<FixedNode> pendingNodes = new java.util.ArrayDeque<>();
        java.util.Deque<T> pendingStates = new java.util.ArrayDeque<>();
        pendingNodes.push(start);
        pendingStates.push(state);
        while (!pendingNodes.isEmpty()) {
            FixedNode current = pendingNodes.pop();
            state = pendingStates.pop();
            // Never calls merge on the state, unlike the compiler's iterator, which merges the
            // states that reach a merge.
            while (current != null && visited.add(current)) {
                node(current);
                if (current instanceof jdk.graal.compiler.nodes.FixedWithNextNode withNext) {
                    current = withNext.next();
                } else if (current.successors() != null) {
                    for (jdk.graal.compiler.graph.Node successor : current.successors()) {
                        if (successor instanceof jdk.graal.compiler.nodes.AbstractBeginNode begin) {
                            T branchState = state.clone();
                            branchState.afterSplit(begin);
                            pendingNodes.push(begin);
                            pendingStates.push(branchState);
                        }
                    }
                    current = null;
                } else {
                    current = null;
                }
            }
        }
    }
}
