/*
 * Graph-builder plugin that folds calls to a method named get into an object constant for the
 * value ObjectHeaderInfo.get() returns while the graph is built. execute declines when disabled,
 * defers to SingletonGetFunction.FUNCTION when the builder asks, and otherwise calls doExecute.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

final class SingletonGetPlugin extends GeneratedFoldInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, SingletonGetFunction.FUNCTION);
            return true;
        }

        return doExecute(b, args, snippetReflection);
    }

    static boolean doExecute(GraphBuilderContext b, ValueNode[] args, SnippetReflectionProvider snippetReflection) {
        // The arguments are not examined; the singleton is read on the build side and wrapped by
        // the injected SnippetReflectionProvider, so folding always succeeds.
        ConstantNode node = ConstantNode.forConstant(snippetReflection.forObject(ObjectHeaderInfo.get()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, node);
        return true;
    }

    SingletonGetPlugin(GeneratedPluginInjectionProvider injectionProvider) {
        // Registered by the bare name get, with no parameter types.
        super("get");
        this.snippetReflection = injectionProvider.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
