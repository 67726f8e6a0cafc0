// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.graph;

import java.util.ArrayList;
import java.util.List;

/** The input edges of a node that take a list of values. */
public class NodeInputList<T> {
    private final List<T> values = new ArrayList<>();

    public T get(int index) {
        return values.get(index);
    }

    public int size() {
        return values.size();
    }
}
