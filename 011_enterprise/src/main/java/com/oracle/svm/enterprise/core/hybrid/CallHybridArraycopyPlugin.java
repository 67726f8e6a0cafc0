/*
 * Turns a call to callHybridArraycopy(descriptor, src, srcPos, dest, destPos, length) into a void
 * foreign call to that descriptor. The descriptor only selects the call target and is not passed
 * on; the other five values become the call's arguments. If the call cannot be built at once, or
 * the descriptor is not constant yet, the work goes to AuxiliaryImageHeap.FUNCTION when the
 * builder allows deferral.
 */
package com.oracle.svm.enterprise.core.hybrid;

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

final class CallHybridArraycopyPlugin extends GeneratedNodeIntrinsicInvocationPlugin {

    private final Stamp voidStamp;
    private final SnippetReflectionProvider snippetReflection;

    CallHybridArraycopyPlugin(GeneratedPluginInjectionProvider injections) {
        super("callHybridArraycopy", new Type[]{ForeignCallDescriptor.class, Object.class, int.class, Object.class, int.class, int.class});
        // The void stamp is the return stamp of the foreign call, because the copy yields no
        // value.
        this.voidStamp = injections.getInjectedStamp(void.class);
        this.snippetReflection = injections.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] arguments) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        Stamp returnStamp = voidStamp;
        if (arguments[0].isConstant()) {
            ForeignCallDescriptor descriptor = snippetReflection.asObject(ForeignCallDescriptor.class, arguments[0].asJavaConstant());
            assert descriptor != null;
            assert verifyForeignCallDescriptor(b, targetMethod, descriptor) : descriptor;
            ValueNode src = arguments[1];
            ValueNode srcPos = arguments[2];
            ValueNode dest = arguments[3];
            ValueNode destPos = arguments[4];
            ValueNode length = arguments[5];
            // intrinsify adds the foreign call node to the graph and returns false when it cannot
            // do so in this context.
            if (ForeignCallNode.intrinsify(b, returnStamp, descriptor, new ValueNode[]{src, srcPos, dest, destPos, length})) {
                return true;
            }
            if (b.canDeferPlugin(this)) {
                b.replacePlugin(this, targetMethod, arguments, AuxiliaryImageHeap.FUNCTION);
                return true;
            }
            // With a constant descriptor, if the call can be neither built nor deferred, nothing
            // else can handle it, so building stops with an error.
            throw GraalError.shouldNotReachHere("Can't inline plugin " + b.getClass().toString());
        } else {
            if (b.shouldDeferPlugin(this)) {
                b.replacePlugin(this, targetMethod, arguments, AuxiliaryImageHeap.FUNCTION);
                return true;
            }
            // A non-constant descriptor that the builder does not defer is expected only where
            // deferral is still possible. Returning false leaves the call unhandled here.
            assert b.canDeferPlugin(this) : b.getClass().toString() + " " + arguments[0];
        }
        return false;
    }
}
