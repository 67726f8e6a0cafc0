/*
 * Extends the substrate allocation snippets in two ways. Lowered array-allocation nodes are sent
 * to whatever lowering provider is registered for NewArrayNode or DynamicNewArrayNode. Dynamic
 * allocations of String become zero-length array allocations when string inlining is on. The
 * target provider is looked up when a node is lowered, not when the forwarding entry is
 * registered, so the map needs an entry for the target class only by lowering time.
 */
package com.oracle.svm.enterprise.core.graal.snippets;

import com.oracle.graal.vector.replacements.LoweredDynamicNewObjectArrayNode;
import com.oracle.graal.vector.replacements.LoweredDynamicNewUnknownArrayNode;
import com.oracle.graal.vector.replacements.LoweredNewArrayNode;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.snippets.SubstrateAllocationSnippets;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.enterprise.core.hybrid.HybridSingleton;

import java.util.Map;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.java.DynamicNewArrayNode;
import jdk.graal.compiler.nodes.java.NewArrayNode;
import jdk.graal.compiler.nodes.spi.LoweringTool;

public class StringAwareAllocationSnippets extends SubstrateAllocationSnippets {

    /**
     * Adds three forwarding entries to the shared lowering map. Both dynamic lowered classes share
     * the DynamicNewArrayNode provider, and only LoweredNewArrayNode goes to the NewArrayNode
     * provider.
     */
    public static void registerLowerings(Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
        lowerings.put(LoweredNewArrayNode.class, new DelegatingNodeLowering(NewArrayNode.class, lowerings));
        lowerings.put(LoweredDynamicNewObjectArrayNode.class, new DelegatingNodeLowering(DynamicNewArrayNode.class, lowerings));
        lowerings.put(LoweredDynamicNewUnknownArrayNode.class, new DelegatingNodeLowering(DynamicNewArrayNode.class, lowerings));
    }

    /**
     * Has no lowering logic of its own: each call is handed to the provider currently mapped to
     * nodeClass.
     */
    protected static class DelegatingNodeLowering implements NodeLoweringProvider<Node> {

        private final Class<? extends Node> nodeClass;
        /**
         * This is the caller's map itself, kept by reference, so entries put into it after
         * construction are seen by lower.
         */
        private final Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings;

        public DelegatingNodeLowering(Class<? extends Node> nodeClazz, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
            this.nodeClass = nodeClazz;
            this.lowerings = lowerings;
        }

        /**
         * If no provider is mapped to nodeClass, get returns null and the call fails with a
         * NullPointerException.
         */
        @Override
        public void lower(Node node, LoweringTool tool) {
            // Unchecked cast: the node is lowered by the provider registered for nodeClass.
            ((NodeLoweringProvider<Node>) lowerings.get(nodeClass)).lower(node, tool);
        }
    }

    /**
     * For the String hub with inlining on, allocateArray is called with length 0, so the object
     * takes only the array base offset given by the hub's layout encoding. Any other hub, or
     * inlining off, keeps the parent's instance path.
     */
    @Override
    protected Object allocateInstanceDynamicImpl(DynamicHub hub, boolean rawMemory, FillContent fillContent,
                                                                        boolean emitMemoryBarrier, boolean unrolled,
                                                                        boolean supportsBulkZeroing, AllocationProfilingData profilingData,
                                                                        boolean supportsOffsetZeroing) {
        // With string inlining, dynamic allocations of String are done as array allocations of length 0.
        if (HybridSingleton.useStringInlining() && hub == DynamicHub.fromClass(String.class)) {
            return super.allocateArray(hub, 0, rawMemory, getArrayBaseOffset(hub.getLayoutEncoding()), 0,
                    fillContent, emitMemoryBarrier, true, unrolled, supportsBulkZeroing, profilingData, supportsOffsetZeroing);
        } else {
            return super.allocateInstanceDynamicImpl(hub, rawMemory, fillContent, emitMemoryBarrier, unrolled, supportsBulkZeroing, profilingData, supportsOffsetZeroing);
        }
    }
}
