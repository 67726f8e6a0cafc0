/*
 * Replaces a call to HybridSingleton.singleton with an object constant for the installed singleton
 * while a graph is built. When the builder asks for deferral, the call is deferred through
 * HybridSingletonReplacement.FUNCTION instead. The constant is made by wrapping the host-side
 * singleton with the injected snippet reflection provider.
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
 * Intrinsify calls to {@link HybridSingleton#singleton} during graph building.
 */
final class SingletonFoldPlugin extends GeneratedFoldInvocationPlugin {
    /**
     * Used to turn the host object into a graph constant.
     */
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    SingletonFoldPlugin(GeneratedPluginInjectionProvider provider) {
        // Matches the parameterless singleton method.
        super("singleton", new Type[0]);
        this.snippetReflection = provider.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, HybridSingletonReplacement.FUNCTION);
            return true;
        }

        // Evaluated on the host during the build, so the singleton must already be registered.
        HybridSingleton singleton = HybridSingleton.singleton();
        ValueNode node = ConstantNode.forConstant(snippetReflection.forObject(singleton), b.getMetaAccess(), b.getGraph());
        // Pushed with object kind because singleton returns a reference.
        b.push(JavaKind.Object, node);
        return true;
    }
}
