/*
 * Replacement function for the deferred debug-level plugin: when the replacement runs, it reads
 * GCOptions.getDebugLevel(), wraps it as a constant and pushes it as an object, through one shared
 * instance.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.JavaKind;

/**
 * Deferred form of DebugLevelPlugin: pushes the G1 debug level of the build as an object constant.
 */
final class DebugLevelFunction implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new DebugLevelFunction();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> args) {
        // The snippet reflection provider, taken from the injected arguments, wraps the host
        // object as a JavaConstant.
        SnippetReflectionProvider snippetReflection = replacements.getInjectedArgument(SnippetReflectionProvider.class);
        ConstantNode value = ConstantNode.forConstant(snippetReflection.forObject(GCOptions.getDebugLevel()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, value);
        // True signals that the call is replaced; stamp and args are ignored.
        return true;
    }
}
