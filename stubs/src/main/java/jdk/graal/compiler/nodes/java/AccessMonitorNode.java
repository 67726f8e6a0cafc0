// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.memory.AbstractMemoryCheckpoint;
import jdk.graal.compiler.nodes.ConstantNode;

public abstract class AccessMonitorNode extends AbstractMemoryCheckpoint {
    protected AccessMonitorNode(NodeClass<? extends AccessMonitorNode> c, Stamp stamp) {
        super(c, stamp);
    }


    public Object getObjectData() {
        return null;
    }


    public Object object() {
        return null;
    }

    public void setObjectData(LoadFieldNode arg0) {
    }
    public void setObject(ConstantNode arg0) {}
}
