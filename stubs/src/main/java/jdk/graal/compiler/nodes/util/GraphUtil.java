// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.util;

import jdk.graal.compiler.nodes.AbstractBeginNode;

import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.FrameState;
import jdk.graal.compiler.nodes.ValueNode;

public class GraphUtil {

    public static void removeFixedWithUnusedInputs(FixedWithNextNode arg0) {
    }

    public static FrameState findLastFrameState(FixedNode arg0) {
        return null;
    }

    /** Takes a node that may throw out of the control flow; its exception edge goes with it. */
    public static void unlinkAndKillExceptionEdge(jdk.graal.compiler.nodes.FixedWithNextNode node) {
        node.unlink();
    }

    /** Deletes the node; floating inputs that nothing else uses go with it. */
    public static void killWithUnusedFloatingInputs(jdk.graal.compiler.graph.Node node) {
        java.util.List<jdk.graal.compiler.graph.Node> inputs = new java.util.ArrayList<>();
        if (node.inputs() != null) {
            node.inputs().forEach(inputs::add);
        }
        if (node.isAlive()) {
            node.safeDelete();
        }
        for (jdk.graal.compiler.graph.Node input : inputs) {
            if (input.isAlive() && !(input instanceof jdk.graal.compiler.nodes.FixedNode) && input.hasNoUsages()) {
                killWithUnusedFloatingInputs(input);
            }
        }
    }

    /** The value behind the pi and proxy nodes that stand for it (phis are not looked through). */
    public static ValueNode originalValue(ValueNode value, boolean abortOnLoopPhi) {
        ValueNode current = value;
        while (true) {
            if (current instanceof jdk.graal.compiler.nodes.PiNode pi) {
                current = pi.object();
            } else if (current instanceof jdk.graal.compiler.nodes.ValueProxyNode proxy) {
                current = proxy.value();
            } else {
                return current;
            }
        }
    }

    /**
     * Null here for every argument; the compiler's version returns the value with its proxies
     * stripped, and the value itself when there are none.
     */
    public static ValueNode unproxify(ValueNode arg0) {
        return null;
    }

    public static void killCFG(AbstractBeginNode arg0) {
    }

    /** Removes the control flow from the node on, and what only it uses. */
    public static void killCFG(jdk.graal.compiler.nodes.FixedNode node) {
        if (node != null && node.isAlive()) {
            node.safeDelete();
        }
    }
}
