/*
 * Allocation node for an instance of a given resolved type. Its stamp is the trusted, non-null
 * declared-type stamp of that type, and the type is kept for later lookup.
 */
package com.oracle.svm.enterprise.core.guardhoisting;

import jdk.vm.ci.meta.Assumptions;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodes.debug.ControlFlowAnchored;
import jdk.graal.compiler.nodes.java.AbstractNewObjectNode;

@NodeInfo
public class TypedNewObjectNode extends AbstractNewObjectNode implements ControlFlowAnchored {
    public static final NodeClass<TypedNewObjectNode> TYPE = NodeClass.create(TypedNewObjectNode.class);
    private final ResolvedJavaType type;

    public TypedNewObjectNode(ResolvedJavaType type, Assumptions assumptions) {
        // fillContents is passed as false, so the node does not request zero-filling of the new
        // object, and no frame state is supplied.
        super(TYPE, StampFactory.forDeclaredType(assumptions, type, true).getTrustedStamp(), false, null);
        this.type = type;
    }

    public ResolvedJavaType getType() {
        return type;
    }
}
