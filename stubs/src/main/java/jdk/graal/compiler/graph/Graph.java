// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.graph;

public class Graph {

    /** A map that holds a value for each node of this graph. */
    public <T> NodeMap<T> createNodeMap() {
        return new NodeMap<>(this);
    }

    public static class Mark {
    }
}
