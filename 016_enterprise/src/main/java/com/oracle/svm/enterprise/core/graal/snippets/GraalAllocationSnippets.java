/*
 * Extends the Substrate allocation snippets in two ways. registerLowerings makes three vector
 * array allocation nodes reuse the lowering registered for NewArrayNode or DynamicNewArrayNode,
 * looking it up in the same map each time a node is lowered. The dynamic instance allocation
 * override sends String down the array allocation path when string inlining is on, and leaves
 * every other hub to the superclass.
 */
package com.oracle.svm.enterprise.core.graal.snippets;

import com.oracle.graal.vector.replacements.DynamicNewVectorArrayLikeNode;
import com.oracle.graal.vector.replacements.DynamicNewVectorArrayNode;
import com.oracle.graal.vector.replacements.NewVectorArrayNode;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.snippets.SubstrateAllocationSnippets;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.enterprise.core.hybrid.HybridFeatures;

import java.util.Map;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.java.DynamicNewArrayNode;
import jdk.graal.compiler.nodes.java.NewArrayNode;
import jdk.graal.compiler.nodes.spi.LoweringTool;

public class GraalAllocationSnippets extends SubstrateAllocationSnippets {

    /**
     * Only a reference to the map is kept, so the plain array entries may be added before or after
     * this call as long as they exist by lowering time. NewVectorArrayNode maps to the
     * fixed-length lowering, and both dynamic vector nodes map to the dynamic one.
     */
    public static void registerLowerings(Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
        lowerings.put(NewVectorArrayNode.class, new DelegatingNodeLowering(NewArrayNode.class, lowerings));
        lowerings.put(DynamicNewVectorArrayNode.class, new DelegatingNodeLowering(DynamicNewArrayNode.class, lowerings));
        lowerings.put(DynamicNewVectorArrayLikeNode.class, new DelegatingNodeLowering(DynamicNewArrayNode.class, lowerings));
    }

    @Override
    protected Object allocateInstanceDynamicImpl(DynamicHub hub, FillContent fillContents, boolean rememberedSet, boolean unrolled, boolean supportsBulkZeroing,
                    AllocationProfilingData profilingData) {
        // The hub check is by identity against String's hub, and both conditions must hold; with
        // string inlining off, String takes the ordinary instance path below.
        if (HybridFeatures.useStringInlining() && hub == DynamicHub.fromClass(String.class)) {
            /* With string inlining, a String is allocated like an empty array of its own hub. */
            return super.allocateArray(hub, 0, getArrayBaseOffset(hub.getLayoutEncoding()), 0, fillContents, rememberedSet, true,
                            unrolled, supportsBulkZeroing, profilingData);
        } else {
            return super.allocateInstanceDynamicImpl(hub, fillContents, rememberedSet, unrolled, supportsBulkZeroing, profilingData);
        }
    }

    /**
     * Looks up the target provider on every lower call, not at construction. If nothing is stored
     * under nodeClass by then, get returns null and the call throws a NullPointerException.
     */
    protected static class DelegatingNodeLowering implements NodeLoweringProvider<Node> {

        private final Class<? extends Node> nodeClass;
        private final Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings;

        public DelegatingNodeLowering(Class<? extends Node> nodeClass, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
            this.nodeClass = nodeClass;
            this.lowerings = lowerings;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void lower(Node n, LoweringTool tool) {
            ((NodeLoweringProvider<Node>) lowerings.get(nodeClass)).lower(n, tool);
        }
    }
}
