/*
 * Resolves a deferred call during graph building. Its first argument must be a compile-time
 * constant descriptor; the other five are passed on unchanged as call operands in the order src,
 * srcPos, dest, destPos, length. The injected void stamp is used as the call's stamp, so the built
 * call yields no value.
 */
package com.oracle.svm.enterprise.core.hybrid;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;

/**
 * Deferred replacement that intrinsifies a constant foreign call descriptor with its five
 * arraycopy arguments into a foreign call node.
 */
final class ForeignCallIntrinsicReplacement implements PluginReplacementNode.ReplacementFunction {

    static PluginReplacementNode.ReplacementFunction FUNCTION = new ForeignCallIntrinsicReplacement();

    @SuppressWarnings("unused")
    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> arguments) {
        // Fetched before the constant check; it is used as the result stamp because the copy
        // targets return nothing.
        Stamp r = replacements.getInjectedStamp(void.class);
        // Only a constant can be turned back into a host descriptor. In any other case nothing is
        // built and false is returned.
        if (!arguments.get(0).isConstant()) {
            return false;
        }
        ForeignCallDescriptor descriptor = (ForeignCallDescriptor) replacements.getInjectedArgument(SnippetReflectionProvider.class)
                .asObject(ForeignCallDescriptor.class, arguments.get(0).asJavaConstant());
        assert descriptor != null;
        ValueNode src = arguments.get(1);
        ValueNode srcPos = arguments.get(2);
        ValueNode dest = arguments.get(3);
        ValueNode destPos = arguments.get(4);
        ValueNode length = arguments.get(5);

        // The operand order must match the target's parameters, because swapped positions would
        // copy the wrong ranges. The method returns whatever intrinsify reports.
        if (ForeignCallNode.intrinsify(b, r, descriptor, new ValueNode[]{src, srcPos, dest, destPos, length})) {
            return true;
        }
        return false;
    }

}
