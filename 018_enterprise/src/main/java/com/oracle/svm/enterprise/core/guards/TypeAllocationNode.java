/*
 * A control-flow-anchored node for allocating one instance of a fixed resolved type. The type is
 * kept for getType, and the node's stamp is the declared, non-null stamp of that type.
 */
package com.oracle.svm.enterprise.core.guards;

import jdk.vm.ci.meta.Assumptions;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodes.debug.ControlFlowAnchored;
import jdk.graal.compiler.nodes.java.AbstractNewObjectNode;

/**
 * Allocation of an instance of a fixed type; the node is anchored to control flow.
 */
@NodeInfo
public class TypeAllocationNode extends AbstractNewObjectNode implements ControlFlowAnchored {

    public static final NodeClass<TypeAllocationNode> TYPE = NodeClass.create(TypeAllocationNode.class);

    private final ResolvedJavaType type;

    public TypeAllocationNode(ResolvedJavaType type, Assumptions assumptions) {
        // forDeclaredType with nonNull set to true, resolved under the given assumptions, gives a
        // non-null stamp of this type, and the node produces its trusted form.
        super(TYPE, StampFactory.forDeclaredType(assumptions, type, true).getTrustedStamp(), false, null);
        this.type = type;
    }

    public ResolvedJavaType getType() {
        return type;
    }
}
