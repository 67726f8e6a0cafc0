// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.graph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jdk.graal.compiler.nodes.StructuredGraph;

/** The nodes reached from the ones added; iterating it also visits the nodes added meanwhile. */
public class NodeFlood implements Iterable<Node> {
    private final StructuredGraph graph;
    private final Set<Node> marked = new HashSet<>();
    private final List<Node> order = new ArrayList<>();

    public NodeFlood(StructuredGraph graph) {
        this.graph = graph;
    }

    public void addAll(Iterable<? extends Node> nodes) {
        for (Node node : nodes) {
            add(node);
        }
    }

    public void add(Node node) {
        if (node != null && marked.add(node)) {
            order.add(node);
        }
    }

    @Override
    public Iterator<Node> iterator() {
        return new Iterator<>() {
            private int next;

            @Override
            public boolean hasNext() {
                return next < order.size();
            }

            @Override
            public Node next() {
                return order.get(next++);
            }
        };
    }
}
