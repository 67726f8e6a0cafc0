/*
 * Completes a deferred fold of getAllocationFailedErrorMessage: replace reads the receiver from
 * input 0 and, if it is constant, resolves the store through the injected
 * SnippetReflectionProvider and pushes its CGlobalData message symbol as an object constant.
 */
package com.oracle.svm.enterprise.profiling.data;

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

final class AllocationFailedMessageReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * Shared stateless instance that AllocationFailedMessageFold passes to replacePlugin.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new AllocationFailedMessageReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp s, NodeInputList<ValueNode> i) {
        if (i.get(0).isConstant()) {
            ProfilingDataCounterStore target = replacements.getInjectedArgument(SnippetReflectionProvider.class).asObject(ProfilingDataCounterStore.class, i.get(0).asJavaConstant());
            assert target != null;
            CGlobalData messageSymbol = target.getAllocationFailedErrorMessage();
            ConstantNode constant = ConstantNode.forConstant(replacements.getInjectedArgument(SnippetReflectionProvider.class).forObject(messageSymbol), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Object, constant);
            return true;
        } else {
            return false;
        }
    }
}
