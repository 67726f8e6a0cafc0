/*
 * Turns a callHybridArraycopy call into a foreign call node while a graph is built. The call's
 * first argument is a ForeignCallDescriptor, followed by source, source position, destination,
 * destination position and length. The descriptor must be a compile-time constant: it is recovered
 * as an object through the injected snippet reflection provider. It is then passed, with the five
 * remaining arguments, to ForeignCallNode.intrinsify under a void stamp. If intrinsification
 * fails, or the descriptor is not yet constant, the call is deferred through
 * ForeignCallIntrinsicReplacement.FUNCTION when the builder allows it.
 */
package com.oracle.svm.enterprise.core.hybrid;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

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
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Intrinsifies calls to {@code callHybridArraycopy} during graph building.
 */
final class ArraycopyIntrinsicPlugin extends GeneratedNodeIntrinsicInvocationPlugin {
    /**
     * Void stamp given to the created foreign call, matching the call's void result.
     */
    private final Stamp stamp;
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public Class<? extends Annotation> getSource() {
        return Node.NodeIntrinsic.class;
    }

    ArraycopyIntrinsicPlugin(GeneratedPluginInjectionProvider provider) {
        // Parameter types in declaration order; args in execute is indexed the same way, with
        // args[0] as the descriptor.
        super("callHybridArraycopy", new Type[]{ForeignCallDescriptor.class, Object.class, int.class, Object.class, int.class, int.class});
        this.stamp = provider.getInjectedStamp(void.class);
        this.snippetReflection = provider.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        Stamp s = stamp;

        if (args[0].isConstant()) {
            JavaConstant constant = args[0].asJavaConstant();
            ForeignCallDescriptor foreignCallDescriptor = snippetReflection.asObject(ForeignCallDescriptor.class, constant);
            assert foreignCallDescriptor != null;
            // Runs only when assertions are enabled.
            assert verifyForeignCallDescriptor(b, targetMethod, foreignCallDescriptor) : foreignCallDescriptor;
            ValueNode src = args[1];
            ValueNode srcPos = args[2];
            ValueNode dst = args[3];
            ValueNode dstPos = args[4];
            ValueNode length = args[5];
            // The descriptor itself is not passed on; only the five copy operands become call
            // arguments.
            if (ForeignCallNode.intrinsify(b, s, foreignCallDescriptor, new ValueNode[]{src, srcPos, dst, dstPos, length})) {
                return true;
            } else if (b.canDeferPlugin(this)) {
                b.replacePlugin(this, targetMethod, args, ForeignCallIntrinsicReplacement.FUNCTION);
                return true;
            } else {
                // A constant descriptor that can be neither intrinsified nor deferred ends graph
                // building with an error.
                throw GraalError.shouldNotReachHere("Can't inline plugin " + b.getClass().toString());
            }
        } else if (b.shouldDeferPlugin(this)) {
            // The foreign call descriptor is not a constant yet, so defer and retry the
            // intrinsification later.
            b.replacePlugin(this, targetMethod, args, ForeignCallIntrinsicReplacement.FUNCTION);
            return true;
        } else {
            assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
            return false;
        }
    }
}
