/*
 * Adds lowerings for three vector array allocation nodes to a shared lowering map, each of which
 * forwards to the lowering registered for NewArrayNode or DynamicNewArrayNode. The delegate looks
 * up its target in the map when it lowers, not when it is registered, so it uses whichever
 * provider is in the map at that time.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.graal.vector.replacements.VectorDynamicAllocateArrayNode;
import com.oracle.graal.vector.replacements.VectorDynamicNewArrayNode;
import com.oracle.graal.vector.replacements.VectorNewArrayNode;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;

import java.util.Map;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.debug.DebugHandlersFactory;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.java.DynamicNewArrayNode;
import jdk.graal.compiler.nodes.java.NewArrayNode;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;

/**
 * Registers lowerings for vector array allocation nodes that reuse the lowering registered for
 * {@link NewArrayNode} or {@link DynamicNewArrayNode}.
 */
public class NodeLoweringRegistry {

    public static void registerLowerings(OptionValues options, Iterable<DebugHandlersFactory> factories, Providers providers,
                                         SnippetReflectionProvider snippetReflection, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
        lowerings.put(VectorNewArrayNode.class, new DelegatingLowering(NewArrayNode.class, lowerings));
        lowerings.put(VectorDynamicNewArrayNode.class, new DelegatingLowering(DynamicNewArrayNode.class, lowerings));
        // Both dynamic vector allocation nodes share the DynamicNewArrayNode lowering, while
        // VectorNewArrayNode uses the NewArrayNode one.
        lowerings.put(VectorDynamicAllocateArrayNode.class, new DelegatingLowering(DynamicNewArrayNode.class, lowerings));
    }

    /** Looks up the lowering of the given node class when lowering and delegates to it. */
    protected static class DelegatingLowering implements NodeLoweringProvider<Node> {
        private final Class<? extends Node> nodeClass;
        private final Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings;

        public DelegatingLowering(Class<? extends Node> nodeClass, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
            this.nodeClass = nodeClass;
            this.lowerings = lowerings;
        }

        /**
         * The map holds providers of wildcard type, so the target is cast to accept a plain Node
         * before the vector node is passed to it unchanged.
         */
        @Override
        @SuppressWarnings("unchecked")
        public void lower(Node node, LoweringTool tool) {
            ((NodeLoweringProvider<Node>) lowerings.get(nodeClass)).lower(node, tool);
        }
    }

}
