/*
 * Folds calls to HybridState.singleton() into an object constant holding the registered
 * HybridState. execute returns false when the plugin is disabled. When the builder asks for
 * deferral, it hands the call to SingletonReplacement.FUNCTION. Otherwise it folds the call at
 * once through the static doExecute.
 */
package com.oracle.svm.enterprise.core.hybrid;

import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

final class SingletonPlugin extends GeneratedFoldInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    SingletonPlugin(GeneratedPluginInjectionProvider injections) {
        super("singleton", new Type[]{});
        // The provider wraps the host HybridState object as a constant for the graph.
        snippetReflection = injections.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, SingletonReplacement.FUNCTION);
            return true;
        }
        return doExecute(b, args, snippetReflection);
    }

    static boolean doExecute(GraphBuilderContext b, ValueNode[] args, SnippetReflectionProvider snippetReflection) {
        // singleton() looks up the instance in ImageSingletons at folding time, so HybridState
        // must be registered before any graph that calls it is built.
        ConstantNode node = ConstantNode.forConstant(snippetReflection.forObject(HybridState.singleton()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, node);
        return true;
    }
}
