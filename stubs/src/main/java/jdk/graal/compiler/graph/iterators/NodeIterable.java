// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.graph.iterators;

import jdk.graal.compiler.nodes.java.LoadFieldNode;

public class NodeIterable<T> {

    public boolean isEmpty() {
        return false;
    }

    public Object snapshot() {
        return null;
    }

    public Object forEach(Object arg0) {
        return null;
    }

    public Object filter(Class arg0) {
        return null;
    }
}
