package com.oracle.svm.enterprise.core;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.PluginReplacementNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;

/**
 * Deferred form of UseRuntimeDebugInfoFoldPlugin.
 */
final class UseRuntimeDebugInfoReplacement implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction instance = new UseRuntimeDebugInfoReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // The boolean becomes int 1 or 0 and is pushed with Int kind.
        ConstantNode valueNode = ConstantNode.forConstant(
                        JavaConstant.forInt(DebugOptions.useRuntimeDebugInfo() ? 1 : 0),
                        b.getMetaAccess(),
                        b.getGraph());
        b.push(JavaKind.Int, valueNode);
        return true;
    }
}
