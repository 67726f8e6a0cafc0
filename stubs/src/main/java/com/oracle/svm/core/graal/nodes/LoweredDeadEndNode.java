// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.ControlSinkNode;

/** The end of a path that is never taken, after lowering. */
public class LoweredDeadEndNode extends ControlSinkNode {
    public static final NodeClass<LoweredDeadEndNode> TYPE = NodeClass.create(LoweredDeadEndNode.class);

    public LoweredDeadEndNode() {
        super(TYPE, StampFactory.forVoid());
    }
}
