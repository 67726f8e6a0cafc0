/*
 * Replaces a call with an object constant holding the ImageHeapInfo that the static
 * Heap2.getImageHeapInfo() returns at graph-building time. The object is converted through the
 * injected SnippetReflectionProvider and pushed as the call's result. Unlike the heap-argument
 * functions in this package, it reads no argument and never returns false.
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

final class ImageHeapInfoFunction implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new ImageHeapInfoFunction();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        final ImageHeapInfo imageHeapInfo = Heap2.getImageHeapInfo();
        // forObject turns the host object into a JavaConstant the graph can embed, and the
        // ConstantNode is created in b's graph.
        final ConstantNode node = ConstantNode.forConstant(injection.getInjectedArgument(SnippetReflectionProvider.class).forObject(imageHeapInfo), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, node);
        return true;
    }
}
