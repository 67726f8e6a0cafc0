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
}
