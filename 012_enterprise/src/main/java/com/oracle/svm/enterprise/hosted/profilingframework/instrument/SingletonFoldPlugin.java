/*
 * Fold plugin for InstrumentationRegistry.singleton(): each handled call is replaced by an object
 * constant that holds the registry found in ImageSingletons while the graph is built. If the
 * builder asks for deferral, the call is handed on through SingletonReplacement instead of being
 * folded.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.instrument;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

final class SingletonFoldPlugin extends GeneratedFoldInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    SingletonFoldPlugin(GeneratedPluginInjectionProvider injection) {
        super("singleton");
        snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod method, InvocationPlugin.Receiver recv, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // A deferred call is folded later by SingletonReplacement rather than here.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, method, args, SingletonReplacement.FUNCTION);
            return true;
        }

        return doExecute(b, args, snippetReflection);
    }

    /**
     * args is unused because singleton() takes no parameters. The lookup happens when this method
     * runs, so the registry must already be registered in ImageSingletons by then.
     */
    static boolean doExecute(GraphBuilderContext b, ValueNode[] args, SnippetReflectionProvider snippetReflection) {
        b.push(JavaKind.Object, ConstantNode.forConstant(snippetReflection.forObject(InstrumentationRegistry.singleton()), b.getMetaAccess(), b.getGraph()));
        return true;
    }
}
