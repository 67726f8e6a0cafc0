/*
 * Folds a call to allocateStubDataSize on an AArch64 interpreter stubs helper into an int constant
 * while the compiler graph is being built. The graph builder calls execute with the receiver in
 * args[0]. If the context asks for deferral, the plugin records a replacement that leaves the work
 * to StubDataSizeFunction.FUNCTION. If the receiver is already a constant, the helper object is
 * recovered through snippet reflection and its result is pushed right away. Otherwise the plugin
 * declines and the call stays in the graph.
 */
package com.oracle.svm.enterprise.core.aarch64;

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
 * Fold plugin that replaces a call to
 * AArch64InterpreterStubs.InterpreterStubsHelper#allocateStubDataSize() with its constant value
 * when the receiver is a constant.
 */
final class AllocateStubDataSizePlugin extends GeneratedFoldInvocationPlugin {
    /**
     * Taken from the injection provider at construction; it turns the constant receiver node back
     * into the helper object so that its method can run at build time.
     */
    private final SnippetReflectionProvider snippetReflection;

    AllocateStubDataSizePlugin(GeneratedPluginInjectionProvider injectionProvider) {
        // Matches the method by name and by a single Receiver parameter, which is why the receiver
        // arrives as args[0].
        super("allocateStubDataSize", new Type[]{InvocationPlugin.Receiver.class});
        snippetReflection = injectionProvider.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext graphBuilderContext, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // A disabled plugin returns false, so the builder handles the invocation without it.
        if (!graphBuilderContext.isPluginEnabled(this)) {
            return false;
        }

        if (graphBuilderContext.shouldDeferPlugin(this)) {
            // Deferral comes before any folding, so a deferring context always gets the
            // replacement node, even when the receiver is constant.
            graphBuilderContext.replacePlugin(this, method, args, StubDataSizeFunction.FUNCTION);
            return true;
        }

        // Only a constant receiver can be turned into a host object; for any other node the size
        // cannot be known at this point.
        if (args[0].isConstant()) {
            AArch64InterpreterStubs.InterpreterStubsHelper helper = snippetReflection.asObject(AArch64InterpreterStubs.InterpreterStubsHelper.class,
                            args[0].asJavaConstant());
            assert helper != null;
            // The size is computed now by calling the helper, then wrapped as an int constant node
            // in the current graph and pushed as the call's result; returning true reports the
            // invocation as handled.
            ConstantNode intValue = ConstantNode.forConstant(JavaConstant.forInt(helper.allocateStubDataSize()), graphBuilderContext.getMetaAccess(),
                            graphBuilderContext.getGraph());
            graphBuilderContext.push(JavaKind.Int, intValue);
            return true;
        }

        // The receiver is not a constant.
        if (graphBuilderContext.shouldDeferPlugin(this)) {
            graphBuilderContext.replacePlugin(this, method, args, StubDataSizeFunction.FUNCTION);
            return true;
        }

        // Reaching here leaves the call unfolded; the assertion requires that this context was
        // able to defer the plugin, and its message names the context class and the receiver node.
        assert graphBuilderContext.canDeferPlugin(this) : graphBuilderContext.getClass().toString() + " " + args[0];
        return false;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        // Reports Fold as the annotation that this plugin stands for.
        return Fold.class;
    }
}
