/*
 * Graph-builder plugin that replaces any call to getImageHeapInfo with an object constant for the
 * value GcRuntime.getImageHeapInfo() returns during graph building. A disabled plugin declines,
 * and a deferred build hands the call to ImageHeapInfoFunction.FUNCTION. Otherwise doExecute
 * pushes the constant.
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

/**
 * Folds calls to getImageHeapInfo into a constant.
 */
final class ImageHeapInfoPlugin extends GeneratedFoldInvocationPlugin {

    /**
     * Used in doExecute to wrap the host object as a compiler constant; obtained from the
     * injection provider at construction.
     */
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, ImageHeapInfoFunction.FUNCTION);
            return true;
        }

        return doExecute(b, args, snippetReflection);
    }

    static boolean doExecute(GraphBuilderContext b, ValueNode[] args, SnippetReflectionProvider snippetReflection) {
        // The arguments are unused and the result never depends on a receiver, so folding always
        // succeeds.
        ConstantNode node = ConstantNode.forConstant(snippetReflection.forObject(GcRuntime.getImageHeapInfo()),
                        b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, node);
        return true;
    }

    ImageHeapInfoPlugin(GeneratedPluginInjectionProvider injectionProvider) {
        super("getImageHeapInfo");
        this.snippetReflection = injectionProvider.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
