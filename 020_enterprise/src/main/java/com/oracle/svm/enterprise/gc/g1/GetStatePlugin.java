/*
 * Folds a parameterless get() into the HeapState object that HeapState.get() returns while the
 * graph is built, and pushes it as an object constant in place of the call. The injected
 * SnippetReflectionProvider turns the host object into a JavaConstant. When the builder defers,
 * the call goes to ObjectHeaderSupportInstanceFunction instead.
 */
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

final class GetStatePlugin extends GeneratedFoldInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    GetStatePlugin(GeneratedPluginInjectionProvider injection) {
        // No argument types, so the invocation has no receiver and args is empty.
        super("get", new Type[] {});
        this.snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        // A disabled plugin returns false, and the call is then parsed as an ordinary invoke of
        // get().
        if (!b.isPluginEnabled(this)) return false;

        // Deferral must be checked before HeapState.get() is called, so that a deferred build
        // never reads the state.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, ObjectHeaderSupportInstanceFunction.FUNCTION);
            return true;
        }
        // The state object is read during building; the constant pushed next stands for the call's
        // result at every execution.
        final HeapState objectHeaderSupportInstance = HeapState.get();
        final ConstantNode instanceNode = ConstantNode.forConstant(snippetReflection.forObject(objectHeaderSupportInstance), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, instanceNode);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
