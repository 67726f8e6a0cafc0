// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.graph;

import jdk.graal.compiler.nodes.FixedNode;

public class PostOrderNodeIterator<T> {

    protected void node(FixedNode node) {
    }
    public PostOrderNodeIterator(FixedNode arg0, Object arg1) { }
    public Object state;
}
