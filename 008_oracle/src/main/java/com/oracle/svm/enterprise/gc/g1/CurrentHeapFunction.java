/*
 * Replaces a call with an object constant for the heap. replace fetches the Heap2 instance through
 * Heap2.get() while the graph is built. It turns that instance into a JavaConstant with the
 * injected SnippetReflectionProvider and pushes a ConstantNode holding it as the call's result.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class CurrentHeapFunction implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new CurrentHeapFunction();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        final Heap2 heap = Heap2.get();
        // forObject makes the host-side object embeddable as a constant, and forConstant creates
        // the node inside b's graph.
        final ConstantNode node = ConstantNode.forConstant(injection.getInjectedArgument(SnippetReflectionProvider.class).forObject(heap), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, node);
        // Success is unconditional, and no argument is consulted.
        return true;
    }
}
