/*
 * Turns a deferred plugin call into a foreign call node. replace reads a constant descriptor from
 * the first original argument and forwards the second and third arguments as the call's object and
 * status, with a void stamp. Returning false when the descriptor is not yet constant leaves the
 * replacement node in place.
 */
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

final class ForeignCallReplacement implements PluginReplacementNode.ReplacementFunction {

    /**
     * A single shared instance: replace keeps no state, so one object can serve every replacement.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new ForeignCallReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp returnStamp, NodeInputList<ValueNode> originalArguments) {
        Stamp stamp = replacements.getInjectedStamp(void.class);

        // A descriptor can only be recovered from a constant, and false means no replacement was
        // made.
        if (!originalArguments.get(0).isConstant()) {
            return false;
        }

        ForeignCallDescriptor descriptor = replacements.getInjectedArgument(SnippetReflectionProvider.class)
                        .asObject(ForeignCallDescriptor.class, originalArguments.get(0).asJavaConstant());
        assert descriptor != null;

        ValueNode obj = originalArguments.get(1);
        ValueNode status = originalArguments.get(2);
        // intrinsify's outcome is passed on. Only arguments 1 and 2 are forwarded, so any further
        // original arguments are dropped.
        if (ForeignCallNode.intrinsify(b, stamp, descriptor, new ValueNode[]{obj, status})) {
            return true;
        }

        return false;
    }
}
