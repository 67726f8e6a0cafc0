/*
 * Completes a deferred fold of BuildReportData.instance(). When InstanceFoldPlugin defers, the
 * replacement calls FUNCTION, which pushes the singleton as an object constant just as the
 * plugin's direct path does.
 */
package com.oracle.svm.enterprise.diagnostics.data;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class InstanceReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * The function holds no state, so one shared instance serves every deferred call.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new InstanceReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        BuildReportData instance = BuildReportData.instance();
        // Because this function keeps no fields, the reflection provider is fetched from the
        // injection at replacement time.
        SnippetReflectionProvider reflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        ValueNode constant = ConstantNode.forConstant(reflection.forObject(instance), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, constant);
        return true;
    }
}
