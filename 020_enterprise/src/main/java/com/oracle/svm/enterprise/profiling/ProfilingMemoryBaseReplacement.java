/*
 * Deferred form of ProfilingMemoryBasePlugin. It evaluates getProfilingMemoryBaseCGlobalData()
 * when the replacement runs and pushes the result as an object constant, using the snippet
 * reflection provider injected into the replacements.
 */
package com.oracle.svm.enterprise.profiling;

import com.oracle.svm.core.c.CGlobalData;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.JavaKind;

final class ProfilingMemoryBaseReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * Stateless shared instance passed to replacePlugin.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new ProfilingMemoryBaseReplacement();

    @Override
    public boolean replace(GraphBuilderContext builder, Replacements replacements, Stamp returnStamp, NodeInputList<ValueNode> args) {
        CGlobalData profilingMemoryBaseGlobalData = ProfilingSupport.getProfilingMemoryBaseCGlobalData();
        ConstantNode c = ConstantNode.forConstant(replacements.getInjectedArgument(SnippetReflectionProvider.class).forObject(profilingMemoryBaseGlobalData), builder.getMetaAccess(),
                        builder.getGraph());
        builder.push(JavaKind.Object, c);
        // The method has no arguments, so this replacement cannot fail.
        return true;
    }
}
