// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.cfg.HIRBlock;

/**
 * Walks the nodes of each block in their scheduled order; a subclass handles each node and may
 * insert fixed nodes after the last fixed node it passed.
 */
public class ScheduledNodeIterator {
    private final StructuredGraph.ScheduleResult schedule;
    private FixedWithNextNode lastFixed;

    public ScheduledNodeIterator(Object arg0) {
        this.schedule = (StructuredGraph.ScheduleResult) arg0;
    }

    public void processNodes(HIRBlock arg0) {
        // Starts null, so calling insert before the block's first fixed node throws; the
        // compiler's starts at the block's begin node.
        lastFixed = null;
        List<Node> nodes = schedule.nodesFor(arg0);
        ListIterator<Node> iter = new ArrayList<>(nodes == null ? List.of() : nodes).listIterator();
        while (iter.hasNext()) {
            Node node = iter.next();
            if (node instanceof FixedWithNextNode fixed) {
                lastFixed = fixed;
            }
            processNode(node, arg0, iter);
        }
    }

    protected void processNode(Node node, HIRBlock block, ListIterator<Node> iter) {
    }

    /** Links the nodes from start to end in after the last fixed node passed. */
    protected void insert(FixedNode start, FixedWithNextNode end) {
        FixedNode next = lastFixed.next();
        lastFixed.setNext(start);
        end.setNext(next);
        lastFixed = end;
    }
}
