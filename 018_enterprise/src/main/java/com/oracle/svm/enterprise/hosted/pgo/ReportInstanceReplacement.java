/*
 * Deferred half of ReportFoldPlugin: when a placeholder recorded by that plugin is resolved, this
 * pushes the same report-singleton constant. The snippet reflection provider is taken from the
 * injection at replacement time rather than being stored in a field.
 */
package com.oracle.svm.enterprise.hosted.pgo;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class ReportInstanceReplacement implements PluginReplacementNode.ReplacementFunction {

    /**
     * Stateless shared instance that ReportFoldPlugin passes to replacePlugin.
     */
    static PluginReplacementNode.ReplacementFunction replacement = new ReportInstanceReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp stamp, NodeInputList<ValueNode> args) {
        InaccurateProfileReport report = InaccurateProfileReport.instance();
        ConstantNode node = ConstantNode.forConstant(injection.getInjectedArgument(SnippetReflectionProvider.class).forObject(report), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, node);
        return true;
    }
}
