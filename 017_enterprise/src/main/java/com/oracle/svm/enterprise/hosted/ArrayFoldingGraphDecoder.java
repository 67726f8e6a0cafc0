/*
 * Lets class initializer simulation replace an array copy-of node that has constant inputs with a
 * constant holding a new image heap array. Each fixed node is first canonicalized by the
 * superclass. If the result is an ArrayCopyOfNode, foldArrayCopy evaluates it against the image
 * heap array it reads, and returns the node unchanged when any input is not constant or a step
 * declines.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.heap.ImageHeapArray;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.phases.InlineBeforeAnalysisGraphDecoder;
import com.oracle.graal.vector.replacements.ArrayCopyOfNode;
import com.oracle.svm.hosted.classinitialization.SimulateClassInitializerClusterMember;
import com.oracle.svm.hosted.classinitialization.SimulateClassInitializerGraphDecoder;
import com.oracle.svm.hosted.classinitialization.SimulateClassInitializerPolicy;

import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.GraphDecoder;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;

/**
 * Class initializer simulation that additionally folds {@link ArrayCopyOfNode}s with constant
 * inputs into newly created image heap arrays.
 */
class ArrayFoldingGraphDecoder extends SimulateClassInitializerGraphDecoder {
    ArrayFoldingGraphDecoder(BigBang bb, SimulateClassInitializerPolicy policy, SimulateClassInitializerClusterMember member, StructuredGraph decodedGraph) {
        super(bb, policy, member, decodedGraph);
    }

    @Override
    protected Node doCanonicalizeFixedNode(InlineBeforeAnalysisGraphDecoder.InlineBeforeAnalysisMethodScope s, GraphDecoder.LoopScope loopScope, Node node) {
        Node canonical = super.doCanonicalizeFixedNode(s, loopScope, node);
        if (canonical instanceof ArrayCopyOfNode arrayCopy) {
            ValueNode folded = foldArrayCopy((SimulateClassInitializerPolicy.SimulateClassInitializerInlineScope) s.policyScope, arrayCopy);
            canonical = folded;
        }

        return canonical;
    }

    private ValueNode foldArrayCopy(SimulateClassInitializerPolicy.SimulateClassInitializerInlineScope policyScope, ArrayCopyOfNode arrayCopy) {
        AnalysisType newArrayType;
        // Primitive kinds give the array type directly, so no constant type input is needed: for
        // example, JavaKind.Int gives int[].
        if (arrayCopy.getElementKind() != JavaKind.Object) {
            newArrayType = (AnalysisType) metaAccess.lookupJavaType(arrayCopy.getElementKind().toJavaClass()).getArrayClass();
        } else {
            Constant constant = arrayCopy.getNewType().asConstant();
            // Without a constant type the target class is unknown, so the node is kept.
            if (constant == null) {
                return arrayCopy;
            }
            ResolvedJavaType resolvedJavaType = providers.getConstantReflection().asJavaType(constant);
            newArrayType = (AnalysisType) resolvedJavaType;
        }

        int origLength = asIntegerOrMinusOne(arrayCopy.getFrom());
        int newLength = asIntegerOrMinusOne(arrayCopy.getOriginalLength());
        int length = asIntegerOrMinusOne(arrayCopy.getNewLength());
        // Inputs that are not constant ints come back as -1. A negative offset or source length,
        // or a refused size accounting, keeps the node.
        if (origLength < 0 || newLength < 0 || !accumulateNewArraySize(policyScope, newArrayType, length, arrayCopy)) {
            return arrayCopy;
        }

        ImageHeapArray newArray = createNewArray(newArrayType, length);
        // Only elements after the offset are copied: from=2, original length 5 and new length 10
        // give copyLength min(10, 3) = 3, read from indices 2..4 into indices 0..2.
        int copyLength = Math.min(length, newLength - origLength);
        boolean result = handleArrayCopy(asActiveImageHeapArray(arrayCopy.getOriginal()), origLength, newArray, 0, copyLength);

        // If the copy fails, the new array is discarded and the node is kept.
        return result ? ConstantNode.forConstant(newArray, metaAccess) : arrayCopy;
    }
}
