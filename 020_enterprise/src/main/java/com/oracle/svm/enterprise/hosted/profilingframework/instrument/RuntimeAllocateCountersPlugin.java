/*
 * Graph-builder plugin for runtimeAllocateProfilingCountersMemory. When the descriptor argument is
 * constant, it emits the foreign call directly. Otherwise it defers to ForeignCallReplacement so
 * the call can be completed later. The void stamp and the snippet reflection provider are fetched
 * once through the injection provider in the constructor and reused by every execute call.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.instrument;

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
import jdk.vm.ci.meta.ResolvedJavaMethod;

final class RuntimeAllocateCountersPlugin extends GeneratedNodeIntrinsicInvocationPlugin {
    private final Stamp voidStamp;
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod r, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // A disabled plugin returns false, so the builder handles the invocation some other way.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        Stamp voidStamp = this.voidStamp;
        // The descriptor can be resolved only from a constant. For example,
        // InstrumentationData.ALLOCATE_COUNTERS_MEMORY passed as a constant takes this branch.
        if (args[0].isConstant()) {
            ForeignCallDescriptor descriptor = snippetReflection.asObject(ForeignCallDescriptor.class, args[0].asJavaConstant());
            assert descriptor != null;
            assert verifyForeignCallDescriptor(b, r, descriptor) : descriptor;
            if (ForeignCallNode.intrinsify(b, voidStamp, descriptor, new ValueNode[0])) {
                return true;
            } else if (b.canDeferPlugin(RuntimeAllocateCountersPlugin.this)) {
                b.replacePlugin(RuntimeAllocateCountersPlugin.this, r, args, ForeignCallReplacement.FUNCTION);
                return true;
            } else {
                throw GraalError.shouldNotReachHere("Can't inline plugin " + b.getClass().toString());
            }
        } else if (b.shouldDeferPlugin(RuntimeAllocateCountersPlugin.this)) {
            // Defer the plugin so that it is tried again later.
            b.replacePlugin(RuntimeAllocateCountersPlugin.this, r, args, ForeignCallReplacement.FUNCTION);
            return true;
        } else {
            // Returning false is allowed only in a builder that could defer the plugin, which the
            // assertion checks.
            assert b.canDeferPlugin(RuntimeAllocateCountersPlugin.this) : b.getClass().toString() + " " + args[0];
            return false;
        }
    }

    RuntimeAllocateCountersPlugin(GeneratedPluginInjectionProvider injection) {
        // Binds the plugin to a method of that name with one ForeignCallDescriptor parameter.
        super("runtimeAllocateProfilingCountersMemory", new Type[]{ForeignCallDescriptor.class});
        this.voidStamp = injection.getInjectedStamp(void.class);
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public Class<? extends Annotation> getSource() {
        // Identifies the plugin as handling a @NodeIntrinsic method.
        return Node.NodeIntrinsic.class;
    }
}
