package com.oracle.svm.enterprise.gc.g1;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Folds calls to getImageHeapInfo into the G1ImageHeapInfo object returned by
 * GcRuntime.getImageHeapInfo() during graph building, pushed as an object constant in place of the
 * call. The injected SnippetReflectionProvider wraps that host object. Under deferral,
 * ImageHeapInfoFunction takes the call.
 */
final class ImageHeapInfoPlugin extends GeneratedFoldInvocationPlugin {
    /**
     * Set once from the injection provider; it turns the host G1ImageHeapInfo into a compiler
     * constant.
     */
    private final SnippetReflectionProvider snippetReflection;

    ImageHeapInfoPlugin(GeneratedPluginInjectionProvider injection) {
        super("getImageHeapInfo", new Type[]{});
        this.snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    /**
     * The value is read through a static accessor rather than a receiver, so the call folds
     * without any argument check.
     */
    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) return false;
        // Deferral is tested before the host value is read, so a deferred build never calls
        // getImageHeapInfo here.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, ImageHeapInfoFunction.FUNCTION);
            return true;
        }
        // Read during building, so every folded site shares this one object instead of calling the
        // accessor at run time.
        final G1ImageHeapInfo imageHeapInfo = GcRuntime.getImageHeapInfo();
        final ConstantNode instanceNode = ConstantNode.forConstant(snippetReflection.forObject(imageHeapInfo), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, instanceNode);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
