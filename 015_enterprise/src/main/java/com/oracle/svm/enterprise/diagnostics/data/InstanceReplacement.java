package com.oracle.svm.enterprise.diagnostics.data;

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
 * Deferred form of InstanceFoldPlugin; it pushes the same singleton constant once the plugin is
 * applied later.
 */
final class InstanceReplacement implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new InstanceReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        BuildReportData instance = BuildReportData.instance();
        SnippetReflectionProvider reflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        // The singleton is looked up when replacement runs, so it must already be registered.
        ValueNode constant = ConstantNode.forConstant(reflection.forObject(instance), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, constant);
        return true;
    }
}
