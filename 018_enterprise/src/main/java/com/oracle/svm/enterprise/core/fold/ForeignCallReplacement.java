/*
 * Deferred counterpart of ForeignCallInvocationPlugin: it retries foreign-call intrinsification on
 * the argument list saved when the plugin was replaced. It returns true only when the descriptor
 * argument has become a constant and ForeignCallNode.intrinsify accepts it; otherwise it returns
 * false and leaves the call as it is.
 */
package com.oracle.svm.enterprise.core.fold;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class ForeignCallReplacement implements PluginReplacementNode.ReplacementFunction {

    /**
     * Shared stateless instance that ForeignCallInvocationPlugin passes to replacePlugin.
     */
    static PluginReplacementNode.ReplacementFunction replacement = new ForeignCallReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp receiverType, NodeInputList<ValueNode> args) {
        // The void stamp is recreated from the injection provider, just as the plugin's
        // constructor obtains it.
        Stamp voidStamp = injection.getInjectedStamp(void.class, false);
        ValueNode foreignCallNode = args.get(0);
        // Index 0 holds the descriptor and indexes 1 to 5 the call arguments, the same layout the
        // plugin uses. A descriptor that is still not constant falls through to false.
        if (foreignCallNode.isConstant()) {
            ForeignCallDescriptor descriptor = injection.getInjectedArgument(SnippetReflectionProvider.class).asObject(ForeignCallDescriptor.class, foreignCallNode.asJavaConstant());
            assert descriptor != null;

            ValueNode arg1 = args.get(1);
            ValueNode arg2 = args.get(2);
            ValueNode arg3 = args.get(3);
            ValueNode arg4 = args.get(4);
            ValueNode arg5 = args.get(5);
            if (ForeignCallNode.intrinsify(b, voidStamp, descriptor, arg1, arg2, arg3, arg4, arg5)) {
                return true;
            }
        }
        return false;
    }
}
