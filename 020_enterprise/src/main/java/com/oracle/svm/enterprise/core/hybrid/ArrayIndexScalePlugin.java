/*
 * Replaces a call to HybridArraycopySnippets.getArrayIndexScale, which takes one JavaKind
 * argument, with an int constant while a graph is built. When the builder asks for deferral, the
 * call is swapped for a replacement that later runs ArrayIndexScaleReplacement.FUNCTION. Otherwise
 * a constant argument is turned back into a JavaKind through the injected snippet reflection
 * provider, and the scale is computed on the host.
 */
package com.oracle.svm.enterprise.core.hybrid;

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
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Intrinsify calls to {@link HybridArraycopySnippets#getArrayIndexScale} during graph building.
 */
final class ArrayIndexScalePlugin extends GeneratedFoldInvocationPlugin {
    /**
     * Injected at construction; converts the constant argument back into a JavaKind object.
     */
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    ArrayIndexScalePlugin(GeneratedPluginInjectionProvider provider) {
        // Matches only calls named getArrayIndexScale whose single parameter is a JavaKind.
        super("getArrayIndexScale", new Type[]{JavaKind.class});
        this.snippetReflection = provider.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // Returning false tells the builder that this plugin did not handle the call.
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, ArrayIndexScaleReplacement.FUNCTION);
            return true;
        }

        if (args[0].isConstant()) {
            // A constant kind lets the scale be folded directly
            JavaKind constant = snippetReflection.asObject(JavaKind.class, args[0].asJavaConstant());
            assert constant != null;
            // Whatever int the host-side call returns for the kind, for example 4, becomes a graph
            // constant that stands in for the call's result.
            ValueNode node = ConstantNode.forConstant(JavaConstant.forInt(HybridArraycopySnippets.getArrayIndexScale(constant)), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Int, node);
            return true;
        } else if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, ArrayIndexScaleReplacement.FUNCTION);
            return true;
        } else {
            // Reached only when the argument is not constant and no deferral was requested; the
            // assertion requires that this builder could have deferred.
            assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
            return false;
        }
    }
}
