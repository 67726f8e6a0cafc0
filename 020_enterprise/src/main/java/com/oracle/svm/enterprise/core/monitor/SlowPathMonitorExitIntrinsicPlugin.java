/*
 * Graph-builder plugin for the node intrinsic callSlowPathMonitorExit, which takes a foreign call
 * descriptor, an object and an int. When the descriptor argument is a compile-time constant, the
 * call becomes a void foreign call node carrying the object and the int. Otherwise the plugin is
 * deferred through SlowPathMonitorExitPluginReplacement, or it declines so that a later pass can
 * handle it.
 */
package com.oracle.svm.enterprise.core.monitor;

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

final class SlowPathMonitorExitIntrinsicPlugin extends GeneratedNodeIntrinsicInvocationPlugin {

    private final Stamp voidStamp;
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public Class<? extends Annotation> getSource() {
        return Node.NodeIntrinsic.class;
    }

    SlowPathMonitorExitIntrinsicPlugin(GeneratedPluginInjectionProvider gpip) {
        // The name and parameter types must match the intrinsic's signature exactly, or the plugin
        // will not bind to it.
        super("callSlowPathMonitorExit", new Type[]{ForeignCallDescriptor.class, Object.class, int.class});
        // The call returns nothing, so the void stamp is fetched once and used as the return stamp
        // of every node built.
        this.voidStamp = gpip.getInjectedStamp(void.class);
        this.snippetReflection = gpip.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod generatedMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // Returning false leaves the invocation as an ordinary call.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        Stamp returnStamp = voidStamp;
        // The descriptor can only be turned back into an object when it is a constant. Only the
        // two remaining arguments become arguments of the foreign call.
        if (args[0].isConstant()) {
            ForeignCallDescriptor descriptor = snippetReflection.asObject(ForeignCallDescriptor.class, args[0].asJavaConstant());
            assert descriptor != null;
            assert verifyForeignCallDescriptor(b, generatedMethod, descriptor) : descriptor;
            ValueNode object = args[1];
            ValueNode value = args[2];
            if (ForeignCallNode.intrinsify(b, returnStamp, descriptor, new ValueNode[]{object, value})) {
                return true;
            }
            // Intrinsification failed: if the builder allows it, the same arguments are handed to
            // the replacement function to try again later; if it does not, compilation fails.
            if (b.canDeferPlugin(this)) {
                b.replacePlugin(this, generatedMethod, args, SlowPathMonitorExitPluginReplacement.FUNCTION);
                return true;
            }
            throw GraalError.shouldNotReachHere("Can't inline plugin " + b.getClass().toString());
        }
        // A non-constant descriptor can only be resolved later, so the plugin defers when the
        // builder asks for that. Otherwise it returns false, and the assert requires that deferral
        // would at least have been possible.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, generatedMethod, args, SlowPathMonitorExitPluginReplacement.FUNCTION);
            return true;
        }
        assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
        return false;
    }

}
