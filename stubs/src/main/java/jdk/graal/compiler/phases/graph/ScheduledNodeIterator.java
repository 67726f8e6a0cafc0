// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.graph;

import java.util.ListIterator;
import jdk.graal.compiler.graph.Node;

import jdk.graal.compiler.nodes.cfg.HIRBlock;

public class ScheduledNodeIterator {
    public ScheduledNodeIterator(Object arg0) {
    }


    public void processNodes(HIRBlock arg0) {
    }

    protected void processNode(Node node, HIRBlock block, ListIterator<Node> iter) {
    }
}
