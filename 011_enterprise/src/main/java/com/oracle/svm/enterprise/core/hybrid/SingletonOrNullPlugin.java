/*
 * Folds calls to HybridState.singletonOrNull() into an object constant holding the value read on
 * the build host. execute returns false when the plugin is disabled. When the builder asks for
 * deferral, it records SingletonOrNullReplacement.FUNCTION. Otherwise it folds the call at once.
 * doExecute is static, so the replacement can run the same folding later with its own reflection
 * provider.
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

final class SingletonOrNullPlugin extends GeneratedFoldInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    SingletonOrNullPlugin(GeneratedPluginInjectionProvider injections) {
        super("singletonOrNull", new Type[]{});
        snippetReflection = injections.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, SingletonOrNullReplacement.FUNCTION);
            return true;
        }
        return doExecute(b, args, snippetReflection);
    }

    static boolean doExecute(GraphBuilderContext b, ValueNode[] args, SnippetReflectionProvider snippetReflection) {
        // The reflection provider wraps whatever singletonOrNull returns at folding time,
        // including its null result when nothing is registered. The call always counts as handled.
        ConstantNode node = ConstantNode.forConstant(snippetReflection.forObject(HybridState.singletonOrNull()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, node);
        return true;
    }
}
