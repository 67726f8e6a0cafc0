/*
 * Graph-builder plugin that folds getImageHeapOffsetInAddressSpace into an int constant when its
 * receiver is a constant GcRuntime. execute declines when disabled, defers to
 * ImageHeapOffsetFunction.FUNCTION when asked, and otherwise calls doExecute. doExecute reads the
 * offset from the host-side receiver object.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Folds calls to getImageHeapOffsetInAddressSpace on a constant receiver into a constant.
 */
final class ImageHeapOffsetPlugin extends GeneratedFoldInvocationPlugin {

    /**
     * Maps the constant receiver back to its GcRuntime object in doExecute.
     */
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, ImageHeapOffsetFunction.FUNCTION);
            return true;
        }

        return doExecute(b, args, snippetReflection);
    }

    static boolean doExecute(GraphBuilderContext b, ValueNode[] args, SnippetReflectionProvider snippetReflection) {
        // args[0] is the receiver; if it is not a constant, the offset cannot be read at build
        // time, so false keeps the ordinary call.
        if (args[0].isConstant()) {
            GcRuntime runtime = snippetReflection.asObject(GcRuntime.class, args[0].asJavaConstant());
            assert runtime != null;
            ConstantNode node = ConstantNode.forConstant(JavaConstant.forInt(runtime.getImageHeapOffsetInAddressSpace()),
                            b.getMetaAccess(), b.getGraph());
            // Pushed as JavaKind.Int to match the int value of the call it replaces.
            b.push(JavaKind.Int, node);
            return true;
        } else {
            return false;
        }
    }

    ImageHeapOffsetPlugin(GeneratedPluginInjectionProvider injectionProvider) {
        super("getImageHeapOffsetInAddressSpace", Receiver.class);
        this.snippetReflection = injectionProvider.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
