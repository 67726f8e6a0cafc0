/*
 * Handles a node-intrinsic invocation that builds a foreign call from a descriptor argument plus
 * five value arguments. When the descriptor argument is already a constant, it tries
 * ForeignCallNode.intrinsify directly with a void stamp. If intrinsification fails, or the
 * descriptor is not yet constant, it defers by installing ForeignCallReplacement, which rechecks
 * the descriptor and retries the same intrinsification on the saved arguments. The snippet
 * reflection provider and the void stamp are fetched once from the injection provider in the
 * constructor.
 */
package com.oracle.svm.enterprise.core.fold;

import java.lang.annotation.Annotation;

import jdk.vm.ci.meta.ResolvedJavaMethod;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedNodeIntrinsicInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;

/**
 * Intrinsifies the foreign call node intrinsic once its descriptor argument is a constant;
 * otherwise the plugin is deferred to {@link ForeignCallReplacement}.
 */
final class ForeignCallInvocationPlugin extends GeneratedNodeIntrinsicInvocationPlugin {

    /**
     * Turns the constant descriptor argument back into the ForeignCallDescriptor object it holds.
     */
    private final SnippetReflectionProvider snippetReflection;
    /**
     * Void stamp used as the return stamp of the intrinsified foreign call.
     */
    private final Stamp stamp;

    @Override
    public Class<? extends Annotation> getSource() {
        return Node.NodeIntrinsic.class;
    }

    @Override
    public boolean execute(GraphBuilderContext builder, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // A disabled plugin declines the invocation without inspecting the arguments.
        if (!builder.isPluginEnabled(this)) {
            return false;
        }

        Stamp returnStamp = stamp;
        if (args[0].isConstant()) {
            ForeignCallDescriptor descriptor = snippetReflection.asObject(ForeignCallDescriptor.class, args[0].asJavaConstant());
            assert descriptor != null;
            // The descriptor is verified against the intrinsic method only when assertions are
            // enabled.
            assert verifyForeignCallDescriptor(builder, method, descriptor) : descriptor;

            ValueNode arg1 = args[1];
            ValueNode arg2 = args[2];
            ValueNode arg3 = args[3];
            ValueNode arg4 = args[4];
            ValueNode arg5 = args[5];
            // args[0] is the descriptor, and args[1] to args[5] are forwarded in order as the
            // call's arguments.
            if (ForeignCallNode.intrinsify(builder, returnStamp, descriptor, arg1, arg2, arg3, arg4, arg5)) {
                return true;
            }

            // The descriptor is constant but intrinsify refused it, so deferral is the only
            // fallback. A builder that cannot defer makes this an error.
            if (builder.canDeferPlugin(this)) {
                builder.replacePlugin(this, method, args, ForeignCallReplacement.replacement);
                return true;
            }
            throw GraalError.shouldNotReachHere("Can't inline plugin " + builder.getClass().toString());
        }

        // The descriptor is not constant yet, so the plugin defers when the builder asks.
        // ForeignCallReplacement tests constness again later.
        if (builder.shouldDeferPlugin(this)) {
            builder.replacePlugin(this, method, args, ForeignCallReplacement.replacement);
            return true;
        }

        // Declining is only expected from builders that could have deferred. The assertion message
        // names the builder class and the descriptor argument.
        assert builder.canDeferPlugin(this) : builder.getClass().toString() + " " + args[0];
        return false;
    }

    ForeignCallInvocationPlugin(GeneratedPluginInjectionProvider injection) {
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        this.stamp = injection.getInjectedStamp(void.class, false);
    }
}
