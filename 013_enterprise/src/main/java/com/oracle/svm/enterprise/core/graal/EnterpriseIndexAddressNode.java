/*
 * An index-address node that remembers the array type it indexes, either a real array or a type
 * with hybrid layout, so callers can compute the base offset from that type. It only adds the
 * stored type to IndexAddressNode.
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

@NodeInfo(allowedUsageTypes = InputType.Association)
public class EnterpriseIndexAddressNode extends IndexAddressNode {
    public static final NodeClass<EnterpriseIndexAddressNode> TYPE = NodeClass.create(EnterpriseIndexAddressNode.class);

    private final ResolvedJavaType arrayType;

    public EnterpriseIndexAddressNode(ValueNode array, ValueNode index, ResolvedJavaType arrayType, JavaKind elementKind) {
        // The array kind given to the superclass comes from the type's elemental type; elementKind
        // is passed separately as the kind of the accessed element.
        super(TYPE, array, index, arrayType.getElementalType().getJavaKind(), elementKind);
        // Hybrid-layout types are accepted besides arrays, as checked by HybridLayoutSupport.
        assert arrayType.isArray() || HybridLayoutSupport.singleton().isHybrid(arrayType);
        this.arrayType = arrayType;

    }

    /**
     * Uses ArrayBaseOffsets for the stored type; otherwise uses the provider's standard base
     * offset for the array kind.
     */
    public int computeBaseOffset(MetaAccessProvider metaAccess) {
        if (arrayType != null) {
            return ArrayBaseOffsets.getBaseOffset(arrayType);
        } else {
            return metaAccess.getArrayBaseOffset(getArrayKind());
        }
    }

    public ResolvedJavaType getArrayType() {
        return arrayType;
    }
}
