/*
 * Address node for an indexed element of an array or hybrid object. It keeps the object's type so
 * the base offset can be taken from the hybrid layout encoding when one applies.
 */
package com.oracle.svm.enterprise.core.graal;

import com.oracle.svm.hosted.config.HybridLayoutSupport;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.InputType;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.memory.address.IndexAddressNode;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

@NodeInfo(allowedUsageTypes = {InputType.Association})
public class SubstrateHybridIndexAddressNode extends IndexAddressNode {
    public static final NodeClass<SubstrateHybridIndexAddressNode> TYPE = NodeClass.create(SubstrateHybridIndexAddressNode.class);

    private final ResolvedJavaType arrayType;

    public SubstrateHybridIndexAddressNode(ValueNode array, ValueNode index, ResolvedJavaType arrayType, JavaKind elementKind) {
        // The array kind passed up is the kind of the type's elemental type, while elementKind is
        // the kind actually accessed.
        super(TYPE, array, index, arrayType.getElementalType().getJavaKind(), elementKind);
        this.arrayType = arrayType;
        // The type must be either a Java array or a hybrid type, and this is checked only when
        // assertions are enabled.
        assert arrayType.isArray() || HybridLayoutSupport.singleton().isHybrid(arrayType);
    }

    public int getArrayBaseOffset(@SuppressWarnings("hiding") MetaAccessProvider metaAccess) {
        return arrayType != null ? HybridArrayOpSupport.getArrayBaseOffset(arrayType) : metaAccess.getArrayBaseOffset(getArrayKind());
    }

    public ResolvedJavaType arrayType() {
        return arrayType;
    }
}
