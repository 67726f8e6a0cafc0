/*
 * Intercepts calls to runtimeAllocateProfilingCountersMemory while a graph is built. When the
 * ForeignCallDescriptor argument is a compile-time constant, the call becomes a foreign call node
 * with a void stamp and no arguments. When that cannot be done right away, replacePlugin hands the
 * invocation to ForeignCallIntrinsicReplacement, which repeats the same intrinsification later.
 * The constructor captures the injected void stamp and the snippet reflection provider, and
 * execute then reads both.
 */
package com.oracle.svm.enterprise.profiling;

import java.lang.annotation.Annotation;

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
import jdk.vm.ci.meta.ResolvedJavaMethod;

final class ForeignCallIntrinsicPlugin extends GeneratedNodeIntrinsicInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;
    private final Stamp stamp;

    ForeignCallIntrinsicPlugin(GeneratedPluginInjectionProvider injection) {
        // The descriptor parameter type has to match the intercepted method's signature, or the
        // plugin is not bound to that method.
        super("runtimeAllocateProfilingCountersMemory", ForeignCallDescriptor.class);
        stamp = injection.getInjectedStamp(void.class);
        snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (b.isPluginEnabled(this)) {
            Stamp pluginStamp = this.stamp;
            // Only a constant descriptor can be turned back into a host object; a non-constant one
            // falls through to the deferral check below.
            if (args[0].isConstant()) {
                ForeignCallDescriptor descriptor = snippetReflection.asObject(ForeignCallDescriptor.class, args[0].asJavaConstant());

                assert descriptor != null;
                assert verifyForeignCallDescriptor(b, method, descriptor) : descriptor;

                // The call site's arguments are not forwarded: the foreign call is built from the
                // descriptor alone, with an empty argument array.
                if (ForeignCallNode.intrinsify(b, pluginStamp, descriptor, new ValueNode[0])) {
                    return true;
                }

                if (b.canDeferPlugin(this)) {
                    b.replacePlugin(this, method, args, ForeignCallIntrinsicReplacement.FUNCTION);
                    return true;
                }

                // Reached when a constant descriptor could neither be intrinsified now nor
                // deferred, so this builder cannot handle the intrinsic at all.
                throw GraalError.shouldNotReachHere("Can't inline plugin " + b.getClass().toString());
            }
            if (b.shouldDeferPlugin(this)) {
                b.replacePlugin(this, method, args, ForeignCallIntrinsicReplacement.FUNCTION);
                return true;
            }
            // With a non-constant descriptor and no deferral requested, execute returns false and
            // the call stays a plain invoke; the assertion requires that such a builder could at
            // least have deferred it.
            assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
        }
        return false;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Node.NodeIntrinsic.class;
    }
}
