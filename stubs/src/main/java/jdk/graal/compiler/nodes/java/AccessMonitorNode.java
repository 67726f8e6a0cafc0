// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

import jdk.graal.compiler.nodes.ValueNode;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.memory.AbstractMemoryCheckpoint;
import jdk.graal.compiler.nodes.ConstantNode;

public abstract class AccessMonitorNode extends AbstractMemoryCheckpoint {
    protected AccessMonitorNode(NodeClass<? extends AccessMonitorNode> c, Stamp stamp) {
        super(c, stamp);
    }


    private ValueNode object;
    private ValueNode objectData;

    public ValueNode getObjectData() {
        return objectData;
    }


    public ValueNode object() {
        return object;
    }

    /**
     * Only assigns here; the compiler's setter also updates the usage edges.
     */
    public void setObjectData(LoadFieldNode arg0) {
        objectData = arg0;
    }
    public void setObject(ConstantNode arg0) {
        object = arg0;
    }
}
