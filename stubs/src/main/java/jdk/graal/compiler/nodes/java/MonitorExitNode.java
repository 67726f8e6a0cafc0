// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

public class MonitorExitNode extends AccessMonitorNode {
    protected MonitorExitNode(NodeClass<? extends MonitorExitNode> c, Stamp stamp) {
        super(c, stamp);
    }

}
