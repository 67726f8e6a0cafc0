/*
 * Extends the substrate allocation snippets in two ways. Three lowered array-allocation node types
 * reuse whatever lowering is registered for plain and dynamic array allocation. When string
 * inlining is on, dynamically allocated String instances go through the array allocation path with
 * length zero. Forwarding is looked up in the shared lowering map each time a node is lowered, not
 * when it is registered.
 */
package com.oracle.svm.enterprise.core.graal.snippets;

import com.oracle.graal.vector.replacements.LoweredDynamicNewObjectArrayNode;
import com.oracle.graal.vector.replacements.LoweredDynamicNewUnknownArrayNode;
import com.oracle.graal.vector.replacements.LoweredNewArrayNode;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.snippets.SubstrateAllocationSnippets;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.enterprise.core.hybrid.StringInliningSupport;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import java.util.Map;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.java.DynamicNewArrayNode;
import jdk.graal.compiler.nodes.java.NewArrayNode;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.replacements.AllocationSnippets;

@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class)
public class EnterpriseSubstrateAllocationSnippets extends SubstrateAllocationSnippets {

    /**
     * Precondition: by the time lowering runs, the map must hold providers for NewArrayNode and
     * DynamicNewArrayNode. Registration order does not matter because the lookup is deferred. Both
     * dynamic lowered node types forward to the DynamicNewArrayNode provider.
     */
    public static void registerLowerings(Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
        lowerings.put(LoweredNewArrayNode.class, new ForwardingLoweringProvider(NewArrayNode.class, lowerings));
        lowerings.put(LoweredDynamicNewObjectArrayNode.class, new ForwardingLoweringProvider(DynamicNewArrayNode.class, lowerings));
        lowerings.put(LoweredDynamicNewUnknownArrayNode.class, new ForwardingLoweringProvider(DynamicNewArrayNode.class, lowerings));
    }

    /**
     * Holds the target node class and the live lowering map, not a resolved provider, so later
     * replacements in the map take effect.
     */
    protected static class ForwardingLoweringProvider implements NodeLoweringProvider<Node> {

        private final Class<? extends Node> forwardingClass;
        private final Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings;

        public ForwardingLoweringProvider(Class<? extends Node> forwardingClass, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
            this.forwardingClass = forwardingClass;
            this.lowerings = lowerings;
        }

        /**
         * Resolves the target provider on every call and passes the original node unchanged. The
         * target provider therefore receives a node of a lowered subtype rather than the class it
         * was registered for.
         */
        @Override
        public void lower(Node node, LoweringTool tool) {
            @SuppressWarnings("unchecked")
            NodeLoweringProvider<Node> nodeLoweringProvider = (NodeLoweringProvider<Node>) lowerings.get(forwardingClass);
            nodeLoweringProvider.lower(node, tool);
        }
    }

    /**
     * For a String hub with string inlining enabled, the instance is allocated as an array of
     * length zero. Its base offset comes from the hub's layout encoding, so the instance starts
     * out as an empty container rather than a fixed-size object. Every other hub, and every hub
     * when inlining is off, takes the superclass path.
     */
    @Override
    protected Object allocateInstanceDynamicImpl(DynamicHub hub, boolean useTLAB, AllocationSnippets.FillContent fillContents, boolean emitMemoryBarrier, boolean supportsBulkZeroing,
                    boolean supportsOptimizedFilling, AllocationSnippets.AllocationProfilingData profilingData, boolean withException) {
        if (StringInliningSupport.useStringInlining() && hub == DynamicHub.fromClass(String.class)) {
            Object container = super.allocateArray(hub, 0, useTLAB, getArrayBaseOffset(hub.getLayoutEncoding()), 0, fillContents, emitMemoryBarrier,
                            true, supportsBulkZeroing, supportsOptimizedFilling, profilingData, withException);
            return container;
        } else {
            return super.allocateInstanceDynamicImpl(hub, useTLAB, fillContents, emitMemoryBarrier, supportsBulkZeroing, supportsOptimizedFilling, profilingData, withException);
        }
    }
}
