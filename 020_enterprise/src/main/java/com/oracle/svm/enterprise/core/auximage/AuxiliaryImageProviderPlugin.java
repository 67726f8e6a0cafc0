/*
 * Invocation plugin for the method named get on AuxiliaryImageProvider that replaces each call
 * with a constant object node. AuxiliaryImageProvider.get() does the ImageSingletons lookup. When
 * the builder defers the plugin, the call goes to ProviderConstantReplacement.FUNCTION instead.
 * Otherwise the provider found by that lookup is wrapped by the injected SnippetReflectionProvider
 * and pushed as the result.
 */
package com.oracle.svm.enterprise.core.auximage;

import java.lang.annotation.Annotation;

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

final class AuxiliaryImageProviderPlugin extends GeneratedFoldInvocationPlugin {

    /**
     * Supplied by the injection provider and needed to turn the host provider object into a graph
     * constant.
     */
    private final SnippetReflectionProvider snippetReflection;

    AuxiliaryImageProviderPlugin(GeneratedPluginInjectionProvider injection) {
        super("get");
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // A disabled plugin returns false, so the call to get stays as an ordinary invocation.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, ProviderConstantReplacement.FUNCTION);
            return true;
        }
        // The singleton lookup runs while the graph is built, so it must already be registered at
        // that point.
        AuxiliaryImageProvider constant = AuxiliaryImageProvider.get();
        ConstantNode constantNode = ConstantNode.forConstant(snippetReflection.forObject(constant), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, constantNode);
        return true;
    }
}
