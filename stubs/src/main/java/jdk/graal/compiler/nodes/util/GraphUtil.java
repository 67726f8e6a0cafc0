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

    public static FrameState findLastFrameState(Object arg0) {
        return null;
    }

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
