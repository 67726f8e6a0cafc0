/*
 * Tries the following steps in order. It bails out if the plugin is disabled and defers to
 * NumberOfCountersReplacement.FUNCTION when the builder requests it. Otherwise it folds a constant
 * receiver into a constant node, checks deferral again, and finally returns false so the call
 * stays an ordinary invocation.
 */
package com.oracle.svm.enterprise.profiling.data;

import com.oracle.svm.core.c.CGlobalData;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import org.graalvm.nativeimage.c.type.CLongPointer;

/* Folds ProfilingData.numberOfCounters() on a constant receiver into a constant node. */
final class NumberOfCountersPlugin extends GeneratedFoldInvocationPlugin {
    /**
     * Converts between compiler constants and host objects; the constructor takes it from the
     * injection provider.
     */
    private final SnippetReflectionProvider snippetReflection;

    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // Returning false means the plugin did not handle the call, which is then compiled
        // normally.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            // Replaces the call with the replacement function, using the same method and
            // arguments, and reports it as handled.
            b.replacePlugin(this, method, args, NumberOfCountersReplacement.FUNCTION);
            return true;
        }
        // args[0] is the receiver, the plugin's only declared argument. Build-time evaluation
        // needs it to be a constant.
        if (args[0].isConstant()) {
            ProfilingData receiverValue = snippetReflection.asObject(ProfilingData.class, args[0].asJavaConstant());
            assert receiverValue != null;
            // Calls numberOfCounters on the host ProfilingData and embeds the resulting
            // CGlobalData handle as an object constant.
            CGlobalData<CLongPointer> result = receiverValue.numberOfCounters();
            ConstantNode constantNode = ConstantNode.forConstant(
                    snippetReflection.forObject(result),
                    b.getMetaAccess(),
                    b.getGraph());
            b.push(JavaKind.Object, constantNode);
            return true;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, method, args, NumberOfCountersReplacement.FUNCTION);
            return true;
        }
        // Falling through to false is expected only where the builder could have deferred. The
        // message names the builder class and the receiver node.
        assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
        return false;
    }

    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    NumberOfCountersPlugin(GeneratedPluginInjectionProvider injections) {
        // Matches the method named "numberOfCounters" whose only argument is the receiver.
        super("numberOfCounters", new Type[]{InvocationPlugin.Receiver.class});
        this.snippetReflection = injections.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
