/*
 * Region-equality node that compares parts of two arrays, either of which may be a hybrid object
 * with its own base offset. Each side keeps its own optional type. getArrayBaseOffset picks the
 * offset for whichever input it is asked about: from the hybrid layout encoding when that side's
 * type is set, otherwise from ArrayRegionEqualsNode.
 */
package com.oracle.svm.enterprise.core.graal;

import java.util.EnumSet;

import jdk.graal.compiler.core.common.Stride;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.replacements.nodes.ArrayRegionEqualsNode;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.word.LocationIdentity;

@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, size = NodeSize.SIZE_128)
public final class SubstrateHybridArrayRegionEqualsNode extends ArrayRegionEqualsNode {
    public static final NodeClass<SubstrateHybridArrayRegionEqualsNode> TYPE = NodeClass.create(SubstrateHybridArrayRegionEqualsNode.class);

    /**
     * Null for a side that is an ordinary array. The two sides are resolved independently, so one
     * may be hybrid and the other not.
     */
    private final ResolvedJavaType arrayAType;
    private final ResolvedJavaType arrayBType;

    public SubstrateHybridArrayRegionEqualsNode(ValueNode arrayA, ValueNode offsetA, ValueNode arrayB, ValueNode offsetB, ValueNode length, ValueNode dynamicStrides, Stride stride1, Stride stride2,
                    ResolvedJavaType arrayAType, ResolvedJavaType arrayBType, EnumSet<?> runtimeCheckedCPUFeatures, LocationIdentity locationIdentity) {
        super(TYPE, arrayA, offsetA, arrayB, offsetB, length, dynamicStrides, stride1, stride2, (EnumSet) runtimeCheckedCPUFeatures, locationIdentity);
        this.arrayAType = arrayAType;
        this.arrayBType = arrayBType;
    }

    @Override
    public int getArrayBaseOffset(@SuppressWarnings("hiding") MetaAccessProvider metaAccess, ValueNode array, @SuppressWarnings("hiding") JavaKind arrayKind) {
        // Inputs are matched by node identity. If arrayA and arrayB are the same node, the A
        // branch always wins and arrayBType is never consulted.
        if (array == getArrayA()) {
            return arrayAType == null ? super.getArrayBaseOffset(metaAccess, array, arrayKind) : HybridArrayOpSupport.getArrayBaseOffset(arrayAType);
        } else if (array == getArrayB()) {
            return arrayBType == null ? super.getArrayBaseOffset(metaAccess, array, arrayKind) : HybridArrayOpSupport.getArrayBaseOffset(arrayBType);
        } else {
            // Any other node is a caller error, and the node raises an error instead of guessing
            // an offset.
            throw GraalError.shouldNotReachHere("Unexpected array that is neither a or b.");
        }
    }

    public ResolvedJavaType arrayAType() {
        return arrayAType;
    }

    public ResolvedJavaType arrayBType() {
        return arrayBType;
    }
}
