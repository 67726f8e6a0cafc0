/*
 * Address node for indexing into an array or hybrid object, whose base offset can come from
 * HybridLayoutUtil for the stored type. IndexAddressNode receives an array kind taken from the
 * type's elemental type, while elementKind is passed separately.
 */
package com.oracle.svm.enterprise.core.graal;

import com.oracle.svm.hosted.config.HybridLayoutSupport;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.InputType;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.memory.address.IndexAddressNode;

@NodeInfo(allowedUsageTypes = {InputType.Association})
public class SubstrateIndexAddressNode extends IndexAddressNode {

    public static final NodeClass<SubstrateIndexAddressNode> TYPE = NodeClass.create(SubstrateIndexAddressNode.class);

    private final ResolvedJavaType arrayType;

    public SubstrateIndexAddressNode(ValueNode array, ValueNode index, ResolvedJavaType arrayType, JavaKind elementKind) {
        // The array kind comes from the innermost non-array type, so an int[][] type yields Int
        // here.
        super(TYPE, array, index, arrayType.getElementalType().getJavaKind(), elementKind);
        this.arrayType = arrayType;
        // The check runs after the fields are set and requires the type to be an array or a type
        // the hybrid layout support reports as hybrid.
        assert arrayType.isArray() || HybridLayoutSupport.singleton().isHybrid(arrayType);
    }

    public int computeArrayBaseOffset(MetaAccessProvider metaAccess) {
        // With a type present the hybrid offset is used; otherwise metaAccess supplies the offset
        // for the inherited array kind.
        if (arrayType != null) {
            return HybridLayoutUtil.getHybridArrayBaseOffset(arrayType);
        } else {
            return metaAccess.getArrayBaseOffset(getArrayKind());
        }
    }

    public ResolvedJavaType getArrayType() {
        return arrayType;
    }

}
