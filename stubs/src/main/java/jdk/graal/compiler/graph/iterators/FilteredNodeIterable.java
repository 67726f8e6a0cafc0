// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.graph.iterators;

import jdk.graal.compiler.nodes.memory.ReadNode;

public class FilteredNodeIterable<T> {

    public ReadNode first() {
        return null;
    }
}
