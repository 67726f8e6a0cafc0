/*
 * Graph node for an array index-of search that, when given an array type, takes the base offset of
 * the searched data from HybridLayoutUtil for that type instead of the default array layout. The
 * stride, variant, CPU features, memory location, source, count, start index and search values all
 * go unchanged to ArrayIndexOfNode; only the base offset lookup and the stored type differ.
 */
package com.oracle.svm.enterprise.core.graal;

import java.util.EnumSet;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.core.common.Stride;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.lir.gen.LIRGeneratorTool;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.replacements.nodes.ArrayIndexOfNode;
import org.graalvm.word.LocationIdentity;

@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, size = NodeSize.SIZE_512)
public final class SubstrateArrayIndexOfNode extends ArrayIndexOfNode {
    public static final NodeClass<SubstrateArrayIndexOfNode> TYPE = NodeClass.create(SubstrateArrayIndexOfNode.class);

    /**
     * Caution: Can be null.
     */
    private final ResolvedJavaType arrayType;

    public SubstrateArrayIndexOfNode(Stride stride, ResolvedJavaType arrayType, LIRGeneratorTool.ArrayIndexOfVariant variant,
                    EnumSet<?> runtimeCheckedCPUFeatures, LocationIdentity locationIdentity,
                    ValueNode source, ValueNode sourceCount, ValueNode fromIndex, ValueNode search,
                    ValueNode... searchValues) {
        // The TYPE node class is passed up so the graph treats the node as this subclass rather
        // than as a plain ArrayIndexOfNode.
        super(TYPE, stride, variant, runtimeCheckedCPUFeatures, locationIdentity, source, sourceCount, fromIndex, search, searchValues);
        this.arrayType = arrayType;
    }

    @Override
    protected int getArrayBaseOffset(MetaAccessProvider metaAccess, ValueNode array, JavaKind kind) {
        // A non-null type selects the hybrid layout offset; a null type keeps the inherited lookup
        // from metaAccess and kind, so plain arrays behave exactly as in ArrayIndexOfNode.
        if (arrayType != null) {
            return HybridLayoutUtil.getHybridArrayBaseOffset(arrayType);
        } else {
            return super.getArrayBaseOffset(metaAccess, array, kind);
        }
    }

    public ResolvedJavaType getArrayType() {
        return arrayType;
    }
}
