/*
 * Deferred counterpart of ProfilingStateSingletonPlugin. It pushes ProfilingState.singleton() as
 * an object constant, getting the snippet reflection provider from the replacements.
 */
package com.oracle.svm.enterprise.profiling;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.JavaKind;

final class ProfilingStateSingletonReplacement implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new ProfilingStateSingletonReplacement();

    @Override
    public boolean replace(GraphBuilderContext builder, Replacements replacements, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // The singleton is looked up when the replacement runs, so the constant is whatever
        // instance is registered at that point.
        ProfilingState profileController = ProfilingState.singleton();
        ConstantNode c = ConstantNode.forConstant(replacements.getInjectedArgument(SnippetReflectionProvider.class).forObject(profileController), builder.getMetaAccess(), builder.getGraph());
        builder.push(JavaKind.Object, c);
        // Always returns true because there are no arguments that could block folding.
        return true;
    }
}
