/*
 * Lowers any node by handing it to the provider that the shared lowerings map holds for one fixed
 * forwarding class, so a node type can reuse another type's lowering.
 */
package com.oracle.svm.enterprise.core.heap;

import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;

import java.util.Map;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.spi.LoweringTool;

class ForwardingLoweringProvider implements NodeLoweringProvider<Node> {

    private final Class<? extends Node> forwardingClass;
    /**
     * Kept by reference, so entries added after construction are still found.
     */
    private final Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings;

    ForwardingLoweringProvider(Class<? extends Node> forwardingClass, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
        this.forwardingClass = forwardingClass;
        this.lowerings = lowerings;
    }

    @Override
    public void lower(Node node, LoweringTool tool) {
        @SuppressWarnings("unchecked")
        NodeLoweringProvider<Node> nodeLoweringProvider = (NodeLoweringProvider<Node>) lowerings.get(forwardingClass);
        nodeLoweringProvider.lower(node, tool);
    }
}
