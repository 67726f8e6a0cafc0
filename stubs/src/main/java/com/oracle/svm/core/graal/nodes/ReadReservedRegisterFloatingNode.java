// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.vm.ci.code.Register;

/** The value of a reserved register. */
public final class ReadReservedRegisterFloatingNode extends FloatingNode {
    public static final NodeClass<ReadReservedRegisterFloatingNode> TYPE = NodeClass.create(ReadReservedRegisterFloatingNode.class);

    private final Register register;

    public ReadReservedRegisterFloatingNode(Register register) {
        super(TYPE, StampFactory.forVoid());
        this.register = register;
    }
}
