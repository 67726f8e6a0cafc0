/*
 * Folds calls to the no-argument ProfilingSession.instance() during graph building into a constant
 * that holds the session singleton. execute returns false when the plugin is disabled. If the
 * builder asks to defer, it records InstanceReplacementFunction to do the same folding later.
 * Otherwise it looks up the singleton now and pushes it as an object constant, which consumes the
 * call.
 */
package com.oracle.svm.enterprise.profiling;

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

final class InstanceFoldPlugin extends GeneratedFoldInvocationPlugin {

    /**
     * Injected once at construction; converts the host session object into a constant the graph
     * can embed.
     */
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            // Returning true here still consumes the call; the replacement function pushes the
            // constant when the deferred node is processed.
            b.replacePlugin(this, method, args, InstanceReplacementFunction.FUNCTION);
            return true;
        }
        ProfilingSession value = ProfilingSession.instance();
        ConstantNode node = ConstantNode.forConstant(snippetReflection.forObject(value), b.getMetaAccess(), b.getGraph());

        b.push(JavaKind.Object, node);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    InstanceFoldPlugin(GeneratedPluginInjectionProvider injection) {
        // The name "instance" and the empty parameter types must match the static no-arg method
        // this plugin is registered for.
        super("instance", new Type[]{});
        snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
