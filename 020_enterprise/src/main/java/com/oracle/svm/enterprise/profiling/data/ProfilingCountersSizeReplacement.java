/*
 * Folds getProfilingCountersMemorySize on a ProfilingDataCounterStore whose receiver is a
 * constant, replacing the call with an object constant for the CGlobalData the getter returns.
 * replace does this as the deferred step of the fold, resolving input 0 via the injected
 * SnippetReflectionProvider.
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

final class ProfilingCountersSizeReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * One stateless instance serves every replacement.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new ProfilingCountersSizeReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp s, NodeInputList<ValueNode> i) {
        // Only a constant receiver can be resolved at build time; otherwise false reports that no
        // node was pushed.
        if (i.get(0).isConstant()) {
            ProfilingDataCounterStore target = replacements.getInjectedArgument(SnippetReflectionProvider.class)
                    .asObject(ProfilingDataCounterStore.class, i.get(0).asJavaConstant());
            assert target != null;
            CGlobalData messageSymbol = target.getProfilingCountersMemorySize();
            ConstantNode constant = ConstantNode.forConstant(replacements.getInjectedArgument(
                    SnippetReflectionProvider.class).forObject(messageSymbol), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Object, constant);
            return true;
        } else {
            return false;
        }
    }
}
