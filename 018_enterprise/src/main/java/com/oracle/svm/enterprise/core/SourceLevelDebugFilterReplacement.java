package com.oracle.svm.enterprise.core;

import java.util.function.Predicate;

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
 * Deferred form of SourceLevelDebugFilterFoldPlugin; embeds the filter predicate object.
 */
final class SourceLevelDebugFilterReplacement implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction instance = new SourceLevelDebugFilterReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        Predicate<String> sourceLevelDebugFilter = DebugOptions.getSourceLevelDebugFilter();
        // The predicate instance itself becomes an object constant in the graph, so it must be
        // storable in the image.
        ConstantNode valueNode = ConstantNode.forConstant(
                        injection.getInjectedArgument(SnippetReflectionProvider.class).forObject(sourceLevelDebugFilter),
                        b.getMetaAccess(),
                        b.getGraph());
        b.push(JavaKind.Object, valueNode);
        return true;
    }
}
