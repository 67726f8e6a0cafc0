/*
 * Graph node that compares regions of two arrays for equality, where each array may carry its own
 * type so that its base offset comes from HybridLayoutUtil rather than the default array layout.
 * The constructor forwards arrays, offsets, length, strides, CPU features and location to
 * ArrayRegionEqualsNode and stores both types. getArrayBaseOffset picks the type by the identity
 * of the array node it is asked about.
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
public final class SubstrateArrayRegionEqualsNode extends ArrayRegionEqualsNode {
    public static final NodeClass<SubstrateArrayRegionEqualsNode> TYPE = NodeClass.create(SubstrateArrayRegionEqualsNode.class);

    /**
     * Caution: Can be null.
     */
    private final ResolvedJavaType arrayTypeA;

    /**
     * Caution: Can be null.
     */
    private final ResolvedJavaType arrayTypeB;

    public SubstrateArrayRegionEqualsNode(ValueNode arrayA, ValueNode arrayB, ValueNode offsetA,
                    ValueNode offsetB, ValueNode offsetC, ValueNode length, Stride strideA, Stride strideB, ResolvedJavaType arrayTypeA,
                    ResolvedJavaType arrayTypeB, EnumSet<?> runtimeCheckedCPUFeatures,
                    LocationIdentity locationIdentity) {
        super(TYPE, arrayA, arrayB, offsetA, offsetB, offsetC, length, strideA, strideB,
                        runtimeCheckedCPUFeatures, locationIdentity);
        this.arrayTypeA = arrayTypeA;
        this.arrayTypeB = arrayTypeB;
    }

    @Override
    public int getArrayBaseOffset(MetaAccessProvider metaAccess, ValueNode array, JavaKind kind) {
        // The array is matched by node identity against the A and B inputs, so callers must pass
        // one of those exact nodes; if both inputs are the same node, the A branch and arrayTypeA
        // win.
        if (array == getArrayA()) {
            // A null type on this side falls back to the inherited offset for kind, so one side
            // can be hybrid while the other is a plain array.
            if (arrayTypeA == null) {
                return super.getArrayBaseOffset(metaAccess, array, kind);
            }
            return HybridLayoutUtil.getHybridArrayBaseOffset(arrayTypeA);
        } else if (array == getArrayB()) {
            if (arrayTypeB == null) {
                return super.getArrayBaseOffset(metaAccess, array, kind);
            }
            return HybridLayoutUtil.getHybridArrayBaseOffset(arrayTypeB);
        } else {
            // Any other node has no stored type to consult and is rejected with an error.
            throw GraalError.shouldNotReachHere("Unexpected array that is neither a or b.");
        }
    }

    public ResolvedJavaType getArrayTypeA() {
        return arrayTypeA;
    }

    public ResolvedJavaType getArrayTypeB() {
        return arrayTypeB;
    }

}
