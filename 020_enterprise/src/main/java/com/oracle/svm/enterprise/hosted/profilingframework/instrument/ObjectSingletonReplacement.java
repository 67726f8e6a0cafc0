/*
 * Deferred replacement for a call to ProfilingInstrumentation.singleton(): it embeds the
 * registered instrumentation object as an object constant and pushes it as the call's result.
 * SingletonFoldPlugin registers this function when it has to defer folding.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.instrument;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.JavaKind;

final class ObjectSingletonReplacement implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new ObjectSingletonReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // The lookup runs while the replacement executes, so the constant reflects whichever
        // instrumentation is registered at that time.
        ProfilingInstrumentation instrumentation = ProfilingInstrumentation.singleton();

        SnippetReflectionProvider snippetReflection = replacements.getInjectedArgument(SnippetReflectionProvider.class);
        // The hosted object is wrapped as a JavaConstant and placed in the current graph as a
        // ConstantNode.
        ConstantNode instrumentationNode = ConstantNode.forConstant(snippetReflection.forObject(instrumentation), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, instrumentationNode);
        return true;
    }
}
