/*
 * When string inlining is enabled, dynamically allocated String instances are allocated as
 * zero-length arrays through the inherited array path. The vector package's array allocation nodes
 * are routed to the lowerings registered for NewArrayNode or DynamicNewArrayNode. The delegator
 * looks up its target in the shared map at lowering time, not at registration. So the array
 * lowerings may be added after registerLowerings runs, but they must be present before any such
 * node is lowered.
 */
package com.oracle.svm.enterprise.core.graal.snippets;

import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.snippets.SubstrateAllocationSnippets;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.enterprise.core.hybrid.HybridState;

import java.util.Map;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.java.DynamicNewArrayNode;
import jdk.graal.compiler.nodes.java.NewArrayNode;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.replacements.AllocationSnippets;

/**
 * Allocation snippets that allocate String instances like arrays when String inlining is enabled. The vector
 * allocation nodes are lowered by the lowerings registered for the corresponding array allocation nodes.
 */
public class StringInliningAllocationSnippets extends SubstrateAllocationSnippets {
    /**
     * The fixed-length node delegates to the NewArrayNode lowering, and both dynamic nodes
     * delegate to the DynamicNewArrayNode lowering.
     */
    public static void registerLowerings(Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
        lowerings.put(com.oracle.graal.vector.replacements.FixedLengthArrayAllocationNode.class, new DelegatingNodeLowering(NewArrayNode.class, lowerings));
        lowerings.put(com.oracle.graal.vector.replacements.DynamicArrayAllocationNode.class, new DelegatingNodeLowering(DynamicNewArrayNode.class, lowerings));
        lowerings.put(com.oracle.graal.vector.replacements.AlternateDynamicArrayAllocationNode.class, new DelegatingNodeLowering(DynamicNewArrayNode.class, lowerings));
    }

    @Override
    protected Object allocateInstanceDynamicImpl(DynamicHub hub, boolean rawZeroMemory, AllocationSnippets.FillContent fillContents, boolean emitMemoryBarrier, boolean fillContentsIsConst,
                                                 boolean skipVMInternals, AllocationSnippets.AllocationProfilingData profilingData, boolean supportsBulkZeroing) {
        // Only the String hub is redirected; other hubs, and runs without string inlining, take
        // the inherited instance path.
        if (HybridState.useStringInlining() && hub == DynamicHub.fromClass(String.class)) {
            int length = 0;
            // Length 0 and the array base offset from the String hub's own layout encoding send
            // the String through the array allocation path with no elements.
            return super.allocateArray(hub, length, rawZeroMemory, getArrayBaseOffset(hub.getLayoutEncoding()), 0, fillContents, emitMemoryBarrier, true, fillContentsIsConst, skipVMInternals,
                            profilingData, supportsBulkZeroing);
        }
        return super.allocateInstanceDynamicImpl(hub, rawZeroMemory, fillContents, emitMemoryBarrier, fillContentsIsConst, skipVMInternals, profilingData, supportsBulkZeroing);
    }

    protected static class DelegatingNodeLowering implements NodeLoweringProvider<Node> {
        private final Class<? extends Node> nodeClass;
        private final Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings;

        public DelegatingNodeLowering(Class<? extends Node> nodeClass, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
            this.nodeClass = nodeClass;
            this.lowerings = lowerings;
        }

        @Override
        public void lower(Node node, LoweringTool tool) {
            @SuppressWarnings("unchecked")
            NodeLoweringProvider<Node> nodeLowering = (NodeLoweringProvider<Node>) lowerings.get(nodeClass);
            nodeLowering.lower(node, tool);
        }
    }
}
