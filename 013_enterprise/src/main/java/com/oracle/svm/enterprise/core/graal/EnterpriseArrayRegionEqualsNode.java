/*
 * A region-equality node comparing slices of two arrays, where each side may carry its own
 * concrete array type. When the base offset is requested for one of the node's two array inputs,
 * the input is matched by identity to pick that side's stored type. A side with no stored type
 * falls back to the inherited offset.
 */
package com.oracle.svm.enterprise.core.graal;

import java.util.EnumSet;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.core.common.Stride;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.replacements.nodes.ArrayRegionEqualsNode;
import org.graalvm.word.LocationIdentity;

@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, size = NodeSize.SIZE_128)
public final class EnterpriseArrayRegionEqualsNode extends ArrayRegionEqualsNode {
    public static final NodeClass<EnterpriseArrayRegionEqualsNode> TYPE = NodeClass.create(EnterpriseArrayRegionEqualsNode.class);

    /**
     * Both type fields are independent and either may be null; null means that side uses the
     * inherited base offset.
     */
    private final ResolvedJavaType arrayAType;
    private final ResolvedJavaType arrayBType;

    public EnterpriseArrayRegionEqualsNode(ValueNode arrayA, ValueNode offsetA, ValueNode arrayB, ValueNode offsetB, ValueNode lengthA, ValueNode lengthB, Stride strideA, Stride strideB,
                    ResolvedJavaType arrayAType, ResolvedJavaType arrayBType, EnumSet<?> runtimeCheckedCPUFeatures, LocationIdentity locationIdentity) {
        super(TYPE, arrayA, offsetA, arrayB, offsetB, lengthA, lengthB, strideA, strideB, runtimeCheckedCPUFeatures, locationIdentity);
        this.arrayAType = arrayAType;
        this.arrayBType = arrayBType;
    }

    @Override
    public int getArrayBaseOffset(MetaAccessProvider metaAccess, ValueNode array, JavaKind elementKind) {
        // Matching is by node identity, not equality. If the same node is passed as both arrays,
        // this branch wins, so arrayAType decides the offset.
        if (array == getArrayA()) {
            return arrayAType == null ? super.getArrayBaseOffset(metaAccess, array, elementKind) : ArrayBaseOffsets.getBaseOffset(arrayAType);
        } else if (array == getArrayB()) {
            return arrayBType == null ? super.getArrayBaseOffset(metaAccess, array, elementKind) : ArrayBaseOffsets.getBaseOffset(arrayBType);
        } else {
            // Any node that is neither input is rejected with an error instead of a guessed
            // offset.
            throw GraalError.shouldNotReachHere("Unexpected array that is neither a or b.");
        }
    }

    public ResolvedJavaType getArrayAType() {
        return arrayAType;
    }

    public ResolvedJavaType getArrayBType() {
        return arrayBType;
    }
}
