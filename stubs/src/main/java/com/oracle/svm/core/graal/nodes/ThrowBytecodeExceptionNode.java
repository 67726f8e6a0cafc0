// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.nodes;

import jdk.graal.compiler.graph.NodeClass;

import jdk.graal.compiler.core.common.type.StampFactory;

import jdk.graal.compiler.nodes.ControlSinkNode;

import jdk.graal.compiler.graph.Node;
import java.util.List;

import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.BytecodeExceptionNode;

public class ThrowBytecodeExceptionNode extends ControlSinkNode {
    public static final NodeClass<ThrowBytecodeExceptionNode> TYPE = NodeClass.create(ThrowBytecodeExceptionNode.class);

    public void setStateBefore(Object arg0) {
    }
    /**
     * This stub drops the kind and arguments, which the builder's node keeps as inputs.
     */
    public ThrowBytecodeExceptionNode(BytecodeExceptionNode.BytecodeExceptionKind arg0, List<ValueNode> arg1) {
        super(TYPE, StampFactory.forVoid());
    }
}
