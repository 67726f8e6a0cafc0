package com.oracle.svm.enterprise.hosted.pgo;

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
 * Deferred form of ReportFoldPlugin: when the fold is replayed later, it embeds the same singleton
 * report as an object constant.
 */
final class ReportInstanceReplacement implements PluginReplacementNode.ReplacementFunction {

    static PluginReplacementNode.ReplacementFunction replacement = new ReportInstanceReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp stamp, NodeInputList<ValueNode> args) {
        InaccurateProfileReport report = InaccurateProfileReport.instance();
        // The singleton is looked up at replacement time, not when the replacement was registered,
        // so it must be present in ImageSingletons by then.
        ConstantNode node = ConstantNode.forConstant(injection.getInjectedArgument(SnippetReflectionProvider.class).forObject(report), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, node);
        return true;
    }
}
