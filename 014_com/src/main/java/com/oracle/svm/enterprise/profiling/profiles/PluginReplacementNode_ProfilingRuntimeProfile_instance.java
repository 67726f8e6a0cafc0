package com.oracle.svm.enterprise.profiling.profiles;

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
 * Deferred form of the instance fold; with no receiver to wait for, it always succeeds.
 */
final class PluginReplacementNode_ProfilingRuntimeProfile_instance implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_ProfilingRuntimeProfile_instance();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // call is to a static method
        ProfilingRuntimeProfile srv = ProfilingRuntimeProfile.instance();
        // The instance is read when the replacement runs, so it becomes a fixed object constant in
        // the graph.
        ConstantNode replacementNode = ConstantNode.forConstant(injection.getInjectedArgument(SnippetReflectionProvider.class).forObject(srv), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, replacementNode);
        return true;
    }
}
