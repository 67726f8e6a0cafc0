/*
 * Graph-builder plugin for the node intrinsic callSlowPathMonitorExit, whose parameters are a
 * ForeignCallDescriptor, an Object and an int, and whose result is void. When the descriptor
 * argument is a compile-time constant, the plugin turns the invocation into a foreign call that
 * receives only the object and the int. If that call cannot be built yet, it defers itself with a
 * replacement. A non-constant descriptor is either deferred, when the builder asks for that, or
 * declined. The snippet reflection provider and the result stamp are injected once at
 * construction.
 */
package com.oracle.svm.enterprise.core.monitor;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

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

final class CallSlowPathMonitorExitPlugin extends GeneratedNodeIntrinsicInvocationPlugin {

    /**
     * Turns the constant descriptor argument back into the ForeignCallDescriptor object it
     * encodes.
     */
    private final SnippetReflectionProvider snippetReflection;
    /**
     * Void stamp, used as the return stamp of every foreign call this plugin emits.
     */
    private final Stamp resultStamp;

    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // Returning false leaves the invocation unchanged, so a disabled plugin produces an
        // ordinary call.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        Stamp returnStamp = resultStamp;
        if (args[0].isConstant()) {
            ForeignCallDescriptor descriptor = snippetReflection.asObject(ForeignCallDescriptor.class, args[0].asJavaConstant());
            assert descriptor != null;
            assert verifyForeignCallDescriptor(b, targetMethod, descriptor) : descriptor;
            // args[0] only selects the callee, so the call passes just the object and the status
            // int.
            ValueNode[] arguments = new ValueNode[]{args[1], args[2]};

            if (ForeignCallNode.intrinsify(b, returnStamp, descriptor, arguments)) {
                return true;
            }
            // Defer the plugin if it cannot be intrinsified now.
            if (b.canDeferPlugin(this)) {
                // The replacement can intrinsify later, once the descriptor can be resolved in
                // that context.
                b.replacePlugin(this, targetMethod, args, CallSlowPathMonitorExitReplacement.FUNCTION);
                return true;
            }
            // A constant descriptor that can be neither intrinsified nor deferred cannot be
            // compiled at all.
            throw GraalError.shouldNotReachHere("Can't inline plugin " + b.getClass().toString());
        } else {
            if (b.shouldDeferPlugin(this)) {
                b.replacePlugin(this, targetMethod, args, CallSlowPathMonitorExitReplacement.FUNCTION);
                return true;
            }
            // A non-constant descriptor is acceptable only in a builder that could defer, so
            // declining here is expected to be temporary.
            assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
            return false;
        }
    }

    public Class<? extends Annotation> getSource() {
        return Node.NodeIntrinsic.class;
    }

    CallSlowPathMonitorExitPlugin(GeneratedPluginInjectionProvider injection) {
        // The order of these types fixes the argument indexes that execute uses: 0 is the
        // descriptor, 1 the object, 2 the status.
        super("callSlowPathMonitorExit", new Type[]{ForeignCallDescriptor.class, Object.class, int.class});
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        this.resultStamp = injection.getInjectedStamp(void.class, false);
    }
}
