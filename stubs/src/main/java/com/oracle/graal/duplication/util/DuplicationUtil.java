// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.duplication.util;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FrameState;
import jdk.graal.compiler.nodes.StateSplit;

public class DuplicationUtil {
    /** The frame state after the nearest state split before the node, or null if there is none. */
    public static FrameState findLastFrameState(FixedNode node) {
        for (Node current = node; current != null; current = current.predecessor()) {
            if (current instanceof StateSplit split && split.stateAfter() != null) {
                return split.stateAfter();
            }
        }
        return null;
    }
}
