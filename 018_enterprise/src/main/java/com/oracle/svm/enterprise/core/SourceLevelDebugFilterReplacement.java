/*
 * Produces the source-level debug filter constant when a deferred fold is applied, reading the
 * predicate from DebugOptions and pushing it as an object constant, mirroring
 * SourceLevelDebugFilterFoldPlugin.
 */
package com.oracle.svm.enterprise.core;

import java.util.function.Predicate;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class SourceLevelDebugFilterReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * Stateless instance handed over by the fold plugin when it defers.
     */
    static PluginReplacementNode.ReplacementFunction instance = new SourceLevelDebugFilterReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        Predicate<String> sourceLevelDebugFilter = DebugOptions.getSourceLevelDebugFilter();
        ConstantNode valueNode = ConstantNode.forConstant(
                        injection.getInjectedArgument(SnippetReflectionProvider.class).forObject(sourceLevelDebugFilter),
                        b.getMetaAccess(),
                        b.getGraph());
        b.push(JavaKind.Object, valueNode);
        return true;
    }
}
