// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.classinitialization;

import com.oracle.graal.pointsto.BigBang;
import jdk.graal.compiler.nodes.StructuredGraph;

import com.oracle.graal.pointsto.phases.InlineBeforeAnalysisGraphDecoder;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.GraphDecoder;
import jdk.graal.compiler.nodes.ValueNode;
import com.oracle.graal.pointsto.heap.ImageHeapArray;
import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.HostedProviders;
import jdk.vm.ci.meta.JavaKind;

public class SimulateClassInitializerGraphDecoder {
    protected final BigBang bb;
    protected final SimulateClassInitializerPolicy policy;
    protected final SimulateClassInitializerClusterMember clusterMember;
    protected final StructuredGraph graph;
    protected final HostedProviders providers;
    protected final AnalysisMetaAccess metaAccess;

    public SimulateClassInitializerGraphDecoder(BigBang arg0, SimulateClassInitializerPolicy arg1, SimulateClassInitializerClusterMember arg2, StructuredGraph arg3) {
        this.bb = arg0;
        this.policy = arg1;
        this.clusterMember = arg2;
        this.graph = arg3;
        this.providers = arg3 != null && arg3.method() instanceof AnalysisMethod method ? arg0.getProviders(method) : null;
        this.metaAccess = providers == null ? null : (AnalysisMetaAccess) providers.getMetaAccess();
    }

    /** The int value of a constant node; -1 for anything that is not an int constant. */
    protected static int asIntegerOrMinusOne(ValueNode node) {
        if (node != null && node.isJavaConstant() && node.asJavaConstant().getJavaKind() == JavaKind.Int) {
            return node.asJavaConstant().asInt();
        }
        return -1;
    }

    /** Counts a new array of the given length against the scope; a negative length is refused. */
    protected boolean accumulateNewArraySize(SimulateClassInitializerPolicy.SimulateClassInitializerInlineScope scope, AnalysisType arrayType, int length, Node reason) {
        if (length < 0) {
            return false;
        }
        scope.allocatedArrayLength += length;
        return true;
    }

    protected ImageHeapArray createNewArray(AnalysisType arrayType, int length) {
        return new ImageHeapArray(arrayType, length);
    }

    /** The image heap array that a node stands for, or null when it stands for none. */
    protected ImageHeapArray asActiveImageHeapArray(ValueNode node) {
        if (node != null && node.isJavaConstant() && node.asJavaConstant() instanceof ImageHeapArray array) {
            return array;
        }
        return null;
    }

    /** Copies elements between two image heap arrays; false when the source is unknown or out of bounds. */
    protected boolean handleArrayCopy(ImageHeapArray source, int sourcePos, ImageHeapArray dest, int destPos, int length) {
        if (source == null || dest == null || sourcePos < 0 || destPos < 0 || length < 0 ||
                        sourcePos + length > source.getLength() || destPos + length > dest.getLength()) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            dest.setElement(destPos + i, source.getElement(sourcePos + i));
        }
        return true;
    }


    protected Node doCanonicalizeFixedNode(InlineBeforeAnalysisGraphDecoder.InlineBeforeAnalysisMethodScope methodScope, GraphDecoder.LoopScope loopScope, Node n) {
        return null;
    }
}
