// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.graph;

import java.util.ArrayList;
import java.util.List;

/** The input edges of a node that take a list of values. */
public class NodeInputList<T> extends java.util.AbstractList<T> implements jdk.graal.compiler.graph.iterators.NodeIterable<T> {
    private final List<T> values = new ArrayList<>();

    public NodeInputList() {
    }

    @SafeVarargs
    public NodeInputList(T... elements) {
        values.addAll(java.util.Arrays.asList(elements));
    }

    /** A copy of the list, which stays as it is while the inputs change. */
    public List<T> snapshot() {
        return new ArrayList<>(values);
    }

    @Override
    public java.util.stream.Stream<T> stream() {
        return values.stream();
    }

    @Override
    public T get(int index) {
        return values.get(index);
    }

    @Override
    public T set(int index, T element) {
        return values.set(index, element);
    }

    @Override
    public int size() {
        return values.size();
    }

    /**
     * Changes only the list; the compiler's also updates the usages.
     */
    @Override
    public void add(int index, T element) {
        values.add(index, element);
    }
}
