/*
 * Deferred counterpart of InstanceFoldPlugin that pushes the ProfilingSession singleton as an
 * object constant when the postponed replacement is applied. Unlike the plugin, it has no field
 * for the SnippetReflectionProvider and fetches it from the injection provider on each call.
 */
package com.oracle.svm.enterprise.profiling;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class InstanceReplacementFunction implements PluginReplacementNode.ReplacementFunction {
    /**
     * One shared instance is handed to replacePlugin; it keeps no state, so sharing it across
     * graphs is harmless.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new InstanceReplacementFunction();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> nodes) {
        ProfilingSession value = ProfilingSession.instance();
        SnippetReflectionProvider snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        ConstantNode node = ConstantNode.forConstant(snippetReflection.forObject(value), b.getMetaAccess(), b.getGraph());

        b.push(JavaKind.Object, node);
        // Always succeeds, so the deferred call is always replaced by the constant.
        return true;
    }
}
