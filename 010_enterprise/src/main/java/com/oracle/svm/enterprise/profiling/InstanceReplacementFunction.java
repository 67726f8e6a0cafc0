package com.oracle.svm.enterprise.profiling;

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
 * Used when folding of ProfilingSession.instance() is deferred; yields the same constant that
 * InstanceFoldPlugin pushes directly.
 */
final class InstanceReplacementFunction implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new InstanceReplacementFunction();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> nodes) {
        // Evaluated at build time; the singleton object is embedded in the graph as an object
        // constant.
        ProfilingSession value = ProfilingSession.instance();
        SnippetReflectionProvider snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        ConstantNode node = ConstantNode.forConstant(snippetReflection.forObject(value), b.getMetaAccess(), b.getGraph());

        b.push(JavaKind.Object, node);
        // Returning true tells the graph builder the call was fully replaced.
        return true;
    }
}
