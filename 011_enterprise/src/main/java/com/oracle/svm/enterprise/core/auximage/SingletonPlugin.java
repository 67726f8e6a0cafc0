/*
 * Folds calls to AuxiliaryImageHeap's singleton method, while a graph is built, into an object
 * constant of the instance returned in the compiler's process. execute either folds at once
 * through doExecute or, when the context asks to defer, records SingletonReplacement to finish the
 * fold later.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Folds calls to {@code AuxiliaryImageHeap.singleton()} into an object constant.
 */
final class SingletonPlugin extends GeneratedFoldInvocationPlugin {

    SingletonPlugin(GeneratedPluginInjectionProvider injection) {
        super("singleton");
        // Looked up once from the injection provider and passed to the static doExecute.
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        // Returning false leaves the call as an ordinary invocation.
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
        var singleton = snippetReflection.forObject(AuxiliaryImageHeap.singleton());
        var foldedNode = ConstantNode.forConstant(singleton, b.getMetaAccess(), b.getGraph());
        // The constant is pushed as the call's object result.
        b.push(JavaKind.Object, foldedNode);
        return true;
    }
}
