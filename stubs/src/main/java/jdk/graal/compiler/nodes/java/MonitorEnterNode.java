// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

public class MonitorEnterNode extends AccessMonitorNode {
    protected MonitorEnterNode(NodeClass<? extends MonitorEnterNode> c, Stamp stamp) {
        super(c, stamp);
    }


    public static final NodeClass<MonitorEnterNode> TYPE = NodeClass.create(MonitorEnterNode.class);



}
