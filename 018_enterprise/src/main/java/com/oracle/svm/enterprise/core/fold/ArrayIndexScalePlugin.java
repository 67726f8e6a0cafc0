/*
 * Folds calls to HybridArraycopySnippets.getArrayIndexScale into an int constant while a graph is
 * built, as long as the JavaKind argument is already a constant. When the graph builder asks for
 * deferral, the call is handed to ArrayIndexScaleReplacement instead. Otherwise the plugin
 * declines and the call stays a normal invocation.
 */
package com.oracle.svm.enterprise.core.fold;

import java.lang.annotation.Annotation;

import jdk.vm.ci.meta.JavaConstant;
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

/**
 * Constant-folds {@link HybridArraycopySnippets#getArrayIndexScale(JavaKind)} when its
 * {@link JavaKind} argument is a constant.
 */
final class ArrayIndexScalePlugin extends GeneratedFoldInvocationPlugin {
    /**
     * Turns the constant argument node back into the JavaKind object it holds; obtained once in
     * the constructor.
     */
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // Returning false leaves the invocation in the graph unchanged.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // When deferral is requested, the call is swapped for the replacement and true tells the
        // builder the call is handled.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, ArrayIndexScaleReplacement.replacement);
            return true;
        }
        // Only a constant argument can be folded, because the real method is run here during graph
        // building.
        if (args[0].isConstant()) {
            JavaKind kind = snippetReflection.asObject(JavaKind.class, args[0].asJavaConstant());
            assert kind != null;
            // Calls the real method with the recovered kind and wraps its int result as a
            // ConstantNode in the current graph.
            ConstantNode value = ConstantNode.forConstant(JavaConstant.forInt(HybridArraycopySnippets.getArrayIndexScale(kind)), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Int, value);
            return true;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, ArrayIndexScaleReplacement.replacement);
            return true;
        }
        // Reaching here means a non-constant argument and no deferral; the assertion message names
        // the builder class and the argument.
        assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
        return false;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    ArrayIndexScalePlugin(GeneratedPluginInjectionProvider injection) {
        snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
