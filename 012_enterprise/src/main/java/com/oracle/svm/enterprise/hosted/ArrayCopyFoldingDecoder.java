/*
 * During simulated class initialization, this decoder adds one step to fixed-node
 * canonicalization: a CopyOfNode with constant bounds and length becomes a constant image heap
 * array that holds the copied elements. The superclass canonicalizes first. Folding is tried only
 * if the result is still a CopyOfNode. The new array is charged against the inline scope's
 * array-size budget through accumulateNewArraySize before it is created. Any check that fails
 * returns the node unchanged.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.heap.ImageHeapArray;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.phases.InlineBeforeAnalysisGraphDecoder;
import com.oracle.graal.vector.replacements.CopyOfNode;
import com.oracle.svm.hosted.classinitialization.SimulateClassInitializerClusterMember;
import com.oracle.svm.hosted.classinitialization.SimulateClassInitializerGraphDecoder;
import com.oracle.svm.hosted.classinitialization.SimulateClassInitializerPolicy;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.GraphDecoder;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaKind;

/**
 * Class initializer simulation that additionally folds a {@link CopyOfNode} with constant arguments
 * into a new image heap array.
 */
class ArrayCopyFoldingDecoder extends SimulateClassInitializerGraphDecoder {

    ArrayCopyFoldingDecoder(BigBang bb, SimulateClassInitializerPolicy policy, SimulateClassInitializerClusterMember member, StructuredGraph targetGraph) {
        super(bb, policy, member, targetGraph);
    }

    @Override
    protected Node doCanonicalizeFixedNode(InlineBeforeAnalysisGraphDecoder.InlineBeforeAnalysisMethodScope methodScope, GraphDecoder.LoopScope loopScope, Node node) {
        // Because super runs first, folding sees the node as the base simulation left it, and
        // other node kinds pass through untouched.
        Node result = super.doCanonicalizeFixedNode(methodScope, loopScope, node);
        if (result instanceof CopyOfNode copyOfNode) {
            // The cast relies on the policy scope of this decoder being a
            // SimulateClassInitializerInlineScope.
            result = foldArrayCopy((SimulateClassInitializerPolicy.SimulateClassInitializerInlineScope) methodScope.policyScope, copyOfNode);
        }
        return result;
    }

    private ValueNode foldArrayCopy(SimulateClassInitializerPolicy.SimulateClassInitializerInlineScope s, CopyOfNode node) {
        AnalysisType analysisType;
        // Object arrays take their type from the constant new-array type. Primitive arrays derive
        // it from the element kind, so JavaKind.Int gives int[].
        if (node.getElementKind() == JavaKind.Object) {
            Constant asConstant = node.getNewArrayType().asConstant();
            // Without a constant array type the result type is unknown, so the copy stays a node.
            if (asConstant == null) {
                return node;
            }
            analysisType = (AnalysisType) providers.getConstantReflection().asJavaType(asConstant);
        } else {
            analysisType = (AnalysisType) metaAccess.lookupJavaType(node.getElementKind().toJavaClass()).getArrayClass();
        }

        // A negative value from any of the three conversions rejects folding at the check below.
        int srcBegin = asIntegerOrMinusOne(node.getFrom());
        int srcEnd = asIntegerOrMinusOne(node.getTo());
        int srcCount = asIntegerOrMinusOne(node.getNewLength());

        // The budget is charged last, so short-circuiting means it is only consumed when all three
        // values are usable.
        if (srcBegin < 0 || srcEnd < 0 || srcCount < 0 || !accumulateNewArraySize(s, analysisType, srcCount, node)) {
            return node;
        }

        // The array gets the full new length, and the copy below writes only its leading slots.
        ImageHeapArray res = createNewArray(analysisType, srcCount);

        // The copy is limited to the source range. For example, from=2, to=5, newLength=10 copies
        // 3 elements into slots 0 to 2, while newLength=2 copies only 2.
        srcCount = Math.min(srcCount, srcEnd - srcBegin);
        // If handleArrayCopy returns false, the array created above is dropped and the original
        // node is kept.
        if (handleArrayCopy(asActiveImageHeapArray(node.getOriginal()), srcBegin, res, 0, srcCount)) {
            return ConstantNode.forConstant(res, metaAccess);
        }
        return node;
    }

}
