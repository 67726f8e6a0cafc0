/*
 * An array index-of search node that can carry the concrete array type it scans, so the offset of
 * the first element can be taken from that type rather than from the default for the element kind.
 * Everything else, including the search itself, is inherited from ArrayIndexOfNode; this class
 * only adds the stored type, the offset override and a getter.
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
public final class EnterpriseArrayIndexOfNode extends ArrayIndexOfNode {
    public static final NodeClass<EnterpriseArrayIndexOfNode> TYPE = NodeClass.create(EnterpriseArrayIndexOfNode.class);

    /**
     * May be null; a null type makes getArrayBaseOffset use the inherited, element-kind-based
     * offset.
     */
    private final ResolvedJavaType arrayType;

    public EnterpriseArrayIndexOfNode(Stride stride, ResolvedJavaType arrayType, LIRGeneratorTool.ArrayIndexOfVariant variant, EnumSet<?> runtimeCheckedCPUFeatures,
                    LocationIdentity locationIdentity, ValueNode arrayPointer, ValueNode offset, ValueNode searchLength, ValueNode fromIndex, ValueNode... searchValues) {
        super(TYPE, stride, variant, runtimeCheckedCPUFeatures, locationIdentity, arrayPointer, offset, searchLength, fromIndex, searchValues);
        this.arrayType = arrayType;
    }

    @Override
    protected int getArrayBaseOffset(MetaAccessProvider metaAccess, ValueNode array, JavaKind elementKind) {
        // When a type was supplied, the offset comes from ArrayBaseOffsets and the metaAccess and
        // elementKind arguments are ignored.
        if (arrayType != null) {
            return ArrayBaseOffsets.getBaseOffset(arrayType);
        }
        return super.getArrayBaseOffset(metaAccess, array, elementKind);
    }

    public ResolvedJavaType getArrayType() {
        return arrayType;
    }
}
