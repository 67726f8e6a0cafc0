/*
 * Array index-of node for hybrid objects, whose element data starts at an offset recorded in the
 * hub's layout encoding. It passes every search parameter on to ArrayIndexOfNode and changes only
 * how the base offset is computed, using HybridArrayOpSupport when an array type is known.
 */
package com.oracle.svm.enterprise.core.graal;

import java.util.EnumSet;

import jdk.graal.compiler.core.common.Stride;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.lir.gen.LIRGeneratorTool;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.replacements.nodes.ArrayIndexOfNode;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.word.LocationIdentity;

@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, size = NodeSize.SIZE_512)
public final class SubstrateHybridArrayIndexOfNode extends ArrayIndexOfNode {
    public static final NodeClass<SubstrateHybridArrayIndexOfNode> TYPE = NodeClass.create(SubstrateHybridArrayIndexOfNode.class);

    /**
     * May be null, in which case the node behaves like a plain ArrayIndexOfNode.
     */
    private final ResolvedJavaType arrayType;

    public SubstrateHybridArrayIndexOfNode(Stride stride, ResolvedJavaType arrayType, LIRGeneratorTool.ArrayIndexOfVariant variant, EnumSet<?> runtimeCheckedCPUFeatures, LocationIdentity locationIdentity,
                    ValueNode arrayPointer, ValueNode arrayOffset, ValueNode arrayLength, ValueNode fromIndex, ValueNode... searchValues) {
        // The wildcard EnumSet is passed as a raw type so it fits the superclass parameter.
        super(TYPE, stride, variant, (EnumSet) runtimeCheckedCPUFeatures, locationIdentity, arrayPointer, arrayOffset, arrayLength, fromIndex, searchValues);
        this.arrayType = arrayType;
    }

    @Override
    protected int getArrayBaseOffset(@SuppressWarnings("unused") MetaAccessProvider metaAccess, @SuppressWarnings("unused") ValueNode array, @SuppressWarnings("unused") JavaKind kind) {
        // On the hybrid path the parameters are ignored, because the offset comes only from
        // arrayType's layout encoding.
        return arrayType != null ? HybridArrayOpSupport.getArrayBaseOffset(arrayType) : super.getArrayBaseOffset(metaAccess, array, kind);
    }

    public ResolvedJavaType arrayType() {
        return arrayType;
    }
}
