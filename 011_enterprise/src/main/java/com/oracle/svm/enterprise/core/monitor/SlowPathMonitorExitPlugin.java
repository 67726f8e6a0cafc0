/*
 * Graph-builder plugin for the node-intrinsic call callSlowPathMonitorExit, which takes a foreign
 * call descriptor, an object and an int. When the descriptor argument is a compile-time constant,
 * it tries to replace the call with a void foreign call node. If that fails, it defers to a later
 * builder, and if it can't defer either, the build fails. With a non-constant descriptor it either
 * defers or declines. The void stamp and the snippet reflection provider are injected once at
 * construction and reused on each execute.
 */
package com.oracle.svm.enterprise.core.monitor;

import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedNodeIntrinsicInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.ResolvedJavaMethod;

final class SlowPathMonitorExitPlugin extends GeneratedNodeIntrinsicInvocationPlugin {

    private final Stamp stamp;
    private final SnippetReflectionProvider snippetReflection;

    SlowPathMonitorExitPlugin(GeneratedPluginInjectionProvider loweringPluginInjection) {
        super("callSlowPathMonitorExit", new Type[]{ForeignCallDescriptor.class, Object.class, int.class});
        this.stamp = loweringPluginInjection.getInjectedStamp(void.class);
        this.snippetReflection = loweringPluginInjection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext builder, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!builder.isPluginEnabled(this)) {
            return false;
        }

        Stamp returnStamp = stamp;

        // Only a constant descriptor can be turned into a ForeignCallDescriptor object while the
        // graph is being built.
        if (args[0].isConstant()) {
            ForeignCallDescriptor descriptor = snippetReflection.asObject(ForeignCallDescriptor.class, args[0].asJavaConstant());
            assert descriptor != null;
            assert verifyForeignCallDescriptor(builder, targetMethod, descriptor) : descriptor;

            // The first argument only selects the call target; the other two become the foreign
            // call's arguments, in their original order.
            ValueNode arg0 = args[1];
            ValueNode arg1 = args[2];

            if (ForeignCallNode.intrinsify(builder, returnStamp, descriptor, new ValueNode[]{arg0, arg1})) {
                return true;
            }

            // If intrinsification fails, deferring lets a later builder retry; if neither is
            // possible, the build stops with an error instead of leaving the call in place.
            if (builder.canDeferPlugin(this)) {
                builder.replacePlugin(this, targetMethod, args, DeferredPluginTarget.FUNCTION);
                return true;
            }

            throw GraalError.shouldNotReachHere("Can't inline plugin " + builder.getClass().toString());
        }

        // Non-constant descriptor: defer when the builder asks for it, otherwise return false so
        // the call stays an ordinary invoke. The assertion checks that deferral would at least
        // have been possible.
        if (builder.shouldDeferPlugin(this)) {
            builder.replacePlugin(this, targetMethod, args, DeferredPluginTarget.FUNCTION);
            return true;
        }
        assert builder.canDeferPlugin(this) : builder.getClass().toString() + " " + args[0];
        return false;
    }
}
