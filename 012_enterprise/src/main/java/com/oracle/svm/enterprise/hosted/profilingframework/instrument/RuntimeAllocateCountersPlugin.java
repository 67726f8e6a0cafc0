/*
 * Graph-builder plugin for the runtimeAllocateProfilingCountersMemory node intrinsic declared in
 * InstrumentationRegistry.SnippetLowerings. When the descriptor argument is a constant, it tries
 * to turn the call into a void foreign call with no arguments. If that fails, or the descriptor is
 * not constant, it defers the call to a later builder through AllocateCountersMemoryReplacement,
 * declines it, or stops the build, depending on what the current builder allows.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.instrument;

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

final class RuntimeAllocateCountersPlugin extends GeneratedNodeIntrinsicInvocationPlugin {
    private final Stamp voidStamp;
    private final SnippetReflectionProvider snippetReflection;

    RuntimeAllocateCountersPlugin(GeneratedPluginInjectionProvider injection) {
        super("runtimeAllocateProfilingCountersMemory", ForeignCallDescriptor.class);
        // The intrinsic returns nothing, so the foreign call node gets the injected void stamp.
        voidStamp = injection.getInjectedStamp(void.class);
        snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // Returning false leaves the call for other handling.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        Stamp stamp = voidStamp;
        if (args[0].isConstant()) {
            // Snippet reflection turns the constant argument back into the descriptor object that
            // names the foreign call.
            ForeignCallDescriptor descriptor = snippetReflection.asObject(ForeignCallDescriptor.class, args[0].asJavaConstant());
            assert descriptor != null;
            assert verifyForeignCallDescriptor(b, targetMethod, descriptor) : descriptor;
            // An empty argument array is passed because the descriptor alone identifies the
            // runtime call.
            if (ForeignCallNode.intrinsify(b, stamp, descriptor, new ValueNode[0])) {
                return true;
            }
            // Once intrinsify has declined, deferral is the only remaining option, and a builder
            // that cannot defer is treated as an unreachable state.
            if (b.canDeferPlugin(this)) {
                b.replacePlugin(this, targetMethod, args, AllocateCountersMemoryReplacement.FUNCTION);
                return true;
            } else {
                throw GraalError.shouldNotReachHere("Can't inline plugin " + b.getClass().toString());
            }
        } else {
            // For a non-constant descriptor, deferral happens only when the builder requests it;
            // otherwise the plugin declines, and the assertion checks that deferral would have
            // been possible.
            if (b.shouldDeferPlugin(this)) {
                b.replacePlugin(this, targetMethod, args, AllocateCountersMemoryReplacement.FUNCTION);
                return true;
            } else {
                assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
                return false;
            }
        }
    }
}
