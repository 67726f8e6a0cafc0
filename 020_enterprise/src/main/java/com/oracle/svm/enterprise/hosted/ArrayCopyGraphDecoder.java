/*
 * Folds array-copy nodes into constant image-heap arrays while class initializers are simulated
 * during the build. After the base canonicalization of each fixed node, any resulting CopyOfNode
 * goes to lowerArrayCopy. When the array type and the original and from inputs are usable, it
 * allocates a new image-heap array, copies the selected range from the source and returns a
 * constant for it. In every other case the node is returned unchanged, so the graph keeps the copy
 * as it was.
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

class ArrayCopyGraphDecoder extends SimulateClassInitializerGraphDecoder {

    ArrayCopyGraphDecoder(BigBang bb, SimulateClassInitializerPolicy policy, SimulateClassInitializerClusterMember cluster, StructuredGraph graph) {
        super(bb, policy, cluster, graph);
    }

    @Override
    protected Node doCanonicalizeFixedNode(InlineBeforeAnalysisGraphDecoder.InlineBeforeAnalysisMethodScope methodScope, GraphDecoder.LoopScope loopScope, Node node) {
        Node newNode = super.doCanonicalizeFixedNode(methodScope, loopScope, node);
        // The check looks at what the base canonicalization returned, not at the incoming node, so
        // a copy produced by that step is also folded.
        if (newNode instanceof CopyOfNode copyOfNode) {
            newNode = lowerArrayCopy((SimulateClassInitializerPolicy.SimulateClassInitializerInlineScope) methodScope.policyScope, copyOfNode);
        }
        return newNode;
    }

    private ValueNode lowerArrayCopy(SimulateClassInitializerPolicy.SimulateClassInitializerInlineScope inlineScope, CopyOfNode node) {
        AnalysisType arrayType;
        // Object arrays take their type from the requested new array type, which must be a
        // constant or nothing is folded; primitive arrays use the array class of the element
        // kind's Java class.
        if (node.getElementKind() == JavaKind.Object) {
            Constant type = node.getNewObjectArrayType().asConstant();
            if (type == null) {
                return node;
            }
            arrayType = (AnalysisType) providers.getConstantReflection().asJavaType(type);
        } else {
            arrayType = (AnalysisType) metaAccess.lookupJavaType(node.getElementKind().toJavaClass()).getArrayClass();
        }

        int original = asIntegerOrMinusOne(node.getFrom());
        int from = asIntegerOrMinusOne(node.getSourceLength());
        int newLength = asIntegerOrMinusOne(node.getNewLength());

        // Folding needs non-negative original and from values; the new array gets newLength
        // elements and min(newLength, from - original) of them are copied starting at original,
        // e.g. original 2, from 10, newLength 5 copies 5 elements, while newLength 12 copies 8.
        if (original >= 0 && from >= 0) {
            // If the size accounting or the copy refuses, the CopyOfNode stays in the graph.
            if (accumulateNewArraySize(inlineScope, arrayType, newLength, node)) {
                ImageHeapArray newArray = createNewArray(arrayType, newLength);
                int size = Math.min(newLength, from - original);
                if (handleArrayCopy(asActiveImageHeapArray(node.getSource()), original, newArray, 0, size)) {
                    return ConstantNode.forConstant(newArray, metaAccess);
                }
            }
        }
        return node;
    }
}
