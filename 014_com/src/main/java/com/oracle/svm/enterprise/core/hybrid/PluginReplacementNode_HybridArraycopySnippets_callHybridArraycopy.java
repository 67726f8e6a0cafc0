/*
 * Deferred replacement for the callHybridArraycopy node intrinsic. When the descriptor argument is
 * a compile-time constant, it rebuilds the foreign call from the remaining five arguments;
 * otherwise it declines the call.
 */
package com.oracle.svm.enterprise.core.hybrid;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_HybridArraycopySnippets_callHybridArraycopy implements PluginReplacementNode.ReplacementFunction {

    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_HybridArraycopySnippets_callHybridArraycopy();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        // The foreign call returns nothing, so the node gets the injected void stamp.
        Stamp stamp = injection.getInjectedStamp(void.class);
        if (args[0].isConstant()) {
            // The descriptor arrives as a Java constant and is turned back into a
            // ForeignCallDescriptor object through snippet reflection.
            ForeignCallDescriptor descriptor = injection.getInjectedArgument(SnippetReflectionProvider.class).asObject(ForeignCallDescriptor.class, args[0].asJavaConstant());
            assert descriptor != null;
            // args[0] is the descriptor, and args[1] to args[5] are the copy operands, in the same
            // order as the intrinsic's parameters.
            ValueNode fromArray = args[1];
            ValueNode fromIndex = args[2];
            ValueNode toArray = args[3];
            ValueNode toIndex = args[4];
            ValueNode length = args[5];
            if (ForeignCallNode.intrinsify(b, stamp, descriptor, new ValueNode[]{fromArray, fromIndex, toArray, toIndex, length})) {
                return true;
            }
        }
        // Returning false leaves the call as it is, both for a non-constant descriptor and when
        // ForeignCallNode.intrinsify does not succeed.
        return false;
    }
}
