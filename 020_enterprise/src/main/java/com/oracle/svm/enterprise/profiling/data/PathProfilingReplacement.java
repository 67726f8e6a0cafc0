/*
 * Completes a deferred getPathProfilingInstrumentation fold: replace takes the receiver from input
 * 0 and, only when it is constant, resolves the store through the injected
 * SnippetReflectionProvider and pushes its PathProfilingFeature as an object constant.
 */
package com.oracle.svm.enterprise.profiling.data;

import com.oracle.svm.enterprise.profiling.path.PathProfilingFeature;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.JavaKind;

final class PathProfilingReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * Stateless instance passed to replacePlugin by PathProfilingInstrumentationFold.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PathProfilingReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp s, NodeInputList<ValueNode> i) {
        if (i.get(0).isConstant()) {
            ProfilingDataCounterStore target = replacements.getInjectedArgument(SnippetReflectionProvider.class)
                    .asObject(ProfilingDataCounterStore.class, i.get(0).asJavaConstant());
            assert target != null;
            // The getter runs at build time on the store the constant refers to, so the graph gets
            // a constant for the feature object it returns.
            PathProfilingFeature messageSymbol = target.getPathProfilingInstrumentation();
            ConstantNode constant = ConstantNode.forConstant(replacements.getInjectedArgument(
                    SnippetReflectionProvider.class).forObject(messageSymbol), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Object, constant);
            return true;
        } else {
            return false;
        }
    }
}
