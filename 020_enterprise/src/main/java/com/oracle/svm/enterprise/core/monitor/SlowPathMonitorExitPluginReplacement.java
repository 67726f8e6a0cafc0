package com.oracle.svm.enterprise.core.monitor;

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
 * Deferred form of SlowPathMonitorExitIntrinsicPlugin: once the descriptor argument is a constant,
 * the call becomes the foreign call it names, with the object and the int as arguments.
 */
final class SlowPathMonitorExitPluginReplacement implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new SlowPathMonitorExitPluginReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> args) {
        // The descriptor can only be recovered from a constant, so while argument 0 is still a
        // computed value this declines the replacement.
        if (!args.get(0).isConstant()) {
            return false;
        }
        // Snippet reflection turns the constant back into the descriptor object it was made from.
        ForeignCallDescriptor descriptor = replacements.getInjectedArgument(SnippetReflectionProvider.class).asObject(ForeignCallDescriptor.class, args.get(0).asJavaConstant());
        // Argument 0 only selects the call and is dropped; arguments 1 and 2 are passed on in
        // their order.
        return ForeignCallNode.intrinsify(b, stamp, descriptor, new ValueNode[]{args.get(1), args.get(2)});
    }
}
