/*
 * Replays the intrinsification deferred by ForeignCallIntrinsicPlugin. A constant
 * ForeignCallDescriptor argument is converted to its object form and emitted as a foreign call
 * node with the injected void stamp and no arguments.
 */
package com.oracle.svm.enterprise.profiling;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;

final class ForeignCallIntrinsicReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * Shared stateless instance passed to replacePlugin; everything it needs is read from the
     * replacements when replace runs.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new ForeignCallIntrinsicReplacement();

    @Override
    public boolean replace(GraphBuilderContext builder, Replacements replacements, Stamp t, NodeInputList<ValueNode> args) {
        Stamp pluginStamp = replacements.getInjectedStamp(void.class);
        if (args.get(0).isConstant()) {
            final ForeignCallDescriptor descriptor = replacements.getInjectedArgument(SnippetReflectionProvider.class).asObject(ForeignCallDescriptor.class, args.get(0).asJavaConstant());
            assert descriptor != null;

            if (ForeignCallNode.intrinsify(builder, pluginStamp, descriptor, new ValueNode[0])) {
                return true;
            }
        }
        // False leaves the call unreplaced when the descriptor is not constant or when intrinsify
        // declines.
        return false;
    }
}
