// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.graph;

import java.util.HashMap;
import java.util.Map;

/** A value for each node of a graph. */
public class NodeMap<T> {
    private final Graph graph;
    private final Map<Node, T> values = new HashMap<>();

    public NodeMap(Graph graph) {
        this.graph = graph;
    }

    public T get(Node node) {
        return values.get(node);
    }

    public void set(Node node, T value) {
        values.put(node, value);
    }

    public Graph graph() {
        return graph;
    }
}
