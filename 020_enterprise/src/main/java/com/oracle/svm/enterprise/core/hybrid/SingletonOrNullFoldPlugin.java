/*
 * Folds calls to HybridSingleton.singletonOrNull into an object constant while a graph is built.
 * Unlike the singleton plugin, it does not need the singleton to be registered, because
 * singletonOrNull yields null when none is present and that null is wrapped as the constant. When
 * the builder asks for deferral, the call is replaced with SingletonOrNullReplacement.FUNCTION,
 * which performs the same lookup later.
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
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Intrinsify calls to {@link HybridSingleton#singletonOrNull} during graph building. The pushed
 * constant is {@code null} if no {@link HybridSingleton} is installed.
 */
final class SingletonOrNullFoldPlugin extends GeneratedFoldInvocationPlugin {
    /**
     * Turns the host object, possibly null, into a graph constant.
     */
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    SingletonOrNullFoldPlugin(GeneratedPluginInjectionProvider provider) {
        super("singletonOrNull", new Type[0]);
        this.snippetReflection = provider.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        // Deferral is checked before any lookup, so a deferred call reads the registry only when
        // the replacement runs.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, SingletonOrNullReplacement.FUNCTION);
            return true;
        } else {
            HybridSingleton singleton = HybridSingleton.singletonOrNull();
            ValueNode node = ConstantNode.forConstant(snippetReflection.forObject(singleton), b.getMetaAccess(), b.getGraph());
            // Callers such as isActive compare this constant with null.
            b.push(JavaKind.Object, node);
            return true;
        }
    }
}
