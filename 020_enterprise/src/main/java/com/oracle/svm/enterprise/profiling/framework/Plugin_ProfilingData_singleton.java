/*
 * Replaces each call to the static ProfilingData.singleton() with an object constant that holds
 * the instance the host returns at graph-building time. After the enabled and deferral checks
 * there is no other condition, because a method without arguments can always be folded here.
 */
package com.oracle.svm.enterprise.profiling.framework;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

// Checkstyle: stop
//@formatter:off
final class Plugin_ProfilingData_singleton extends GeneratedFoldInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    Plugin_ProfilingData_singleton(GeneratedPluginInjectionProvider injection) {
        // No parameter types are given, which matches a static method with no arguments, so
        // execute never reads args or receiver.
        super("singleton", new Type[]{});
        this.snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @SuppressWarnings("try")
    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        // A deferred call is handed to the FUNCTION replacement node, which then does the fold in
        // place of this plugin.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PluginReplacementNode_ProfilingData_singleton.FUNCTION);
            return true;
        }

        // The host call runs during graph building, and its result is wrapped by forObject into a
        // constant that forConstant turns into a ConstantNode for the current graph.
        ProfilingData result = ProfilingData.singleton();
        ConstantNode constantNode = ConstantNode.forConstant(snippetReflection.forObject(result), b.getMetaAccess(), b.getGraph());
        // Pushing an Object-kind constant stands in for the call's return value, so returning true
        // suppresses the invoke.
        b.push(JavaKind.Object, constantNode);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
//@formatter:on
 // Checkstyle: resume
