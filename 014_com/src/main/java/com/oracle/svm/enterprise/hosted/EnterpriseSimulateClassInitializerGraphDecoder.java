/*
 * Adds folding of array-copy nodes to class initializer simulation. After the base
 * canonicalization of each fixed node, a CopyOfNode becomes a constant image heap array when its
 * array type, start index and source length are known, the simulation's size counters accept the
 * new array, and copying the source elements succeeds. In every other case the node is returned
 * unchanged.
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
import jdk.vm.ci.meta.JavaKind;

class EnterpriseSimulateClassInitializerGraphDecoder extends SimulateClassInitializerGraphDecoder {

    EnterpriseSimulateClassInitializerGraphDecoder(BigBang bb, SimulateClassInitializerPolicy policy, SimulateClassInitializerClusterMember clusterMember, StructuredGraph graph) {
        super(bb, policy, clusterMember, graph);
    }

    @Override
    protected Node doCanonicalizeFixedNode(InlineBeforeAnalysisGraphDecoder.InlineBeforeAnalysisMethodScope methodScope, GraphDecoder.LoopScope loopScope, Node n) {
        // The base canonicalization runs first and its result is examined, so a node it has
        // already replaced is not treated as a copy.
        Node node = super.doCanonicalizeFixedNode(methodScope, loopScope, n);
        if (node instanceof CopyOfNode) {
            // The cast requires the method scope's policy scope to be a
            // SimulateClassInitializerInlineScope.
            node = handleCopyOfNodeNode((SimulateClassInitializerPolicy.SimulateClassInitializerInlineScope) methodScope.policyScope, (CopyOfNode) node);
        }
        return node;
    }

    private ValueNode handleCopyOfNodeNode(SimulateClassInitializerPolicy.SimulateClassInitializerInlineScope countersScope, CopyOfNode node) {
        AnalysisType newArrayType;
        // For object arrays the target type must be a known constant; for primitive arrays it
        // follows from the element kind, so an int element kind gives the int[] type.
        if (node.getElementKind() == JavaKind.Object) {
            var constantType = node.getNewObjectArrayType().asConstant();
            if (constantType == null) {
                /* Unknown type, avoid processing. */
                return node;
            }
            newArrayType = (AnalysisType) providers.getConstantReflection().asJavaType(constantType);
        } else {
            newArrayType = (AnalysisType) metaAccess.lookupJavaType(node.getElementKind().toJavaClass()).getArrayClass();
        }
        // Folding needs non-negative from and source length; accumulateNewArraySize then decides,
        // using newLength, whether the counters allow the new array.
        int from = asIntegerOrMinusOne(node.getFrom());
        int sourceLength = asIntegerOrMinusOne(node.getSourceLength());
        int newLength = asIntegerOrMinusOne(node.getNewLength());
        if (from >= 0 && sourceLength >= 0 && accumulateNewArraySize(countersScope, newArrayType, newLength, node)) {
            ImageHeapArray newArray = createNewArray(newArrayType, newLength);

            // Copies no more than what remains in the source after the start index: newLength 10,
            // sourceLength 6 and from 2 give readLength 4, written from index 0 of the new array.
            int readLength = Math.min(newLength, sourceLength - from);
            // If the copy cannot be done, the original node is kept.
            if (handleArrayCopy(asActiveImageHeapArray(node.getSource()), from, newArray, 0, readLength)) {
                return ConstantNode.forConstant(newArray, metaAccess);
            }
        }
        return node;
    }
}
