package com.oracle.svm.enterprise.gc.g1;

import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.api.replacements.SnippetReflectionProvider;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.PluginReplacementNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;

/**
 * Replacement that embeds the Heap2 instance returned by Heap2.get() as an object constant in the
 * graph.
 */
final class CurrentHeapFunction implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new CurrentHeapFunction();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        final Heap2 heap = Heap2.get();
        // The snippet reflection provider wraps the host object as a JavaConstant; the same
        // instance is then referenced directly by compiled code.
        final ConstantNode node = ConstantNode.forConstant(injection.getInjectedArgument(SnippetReflectionProvider.class).forObject(heap), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, node);
        return true;
    }
}
