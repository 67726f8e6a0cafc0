package com.oracle.svm.enterprise.hosted.pgo;

import java.lang.annotation.Annotation;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.compiler.api.replacements.Fold;
import org.graalvm.compiler.api.replacements.SnippetReflectionProvider;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugin;

// Folds calls to InaccurateProfileRegistry.instance() into a constant.
final class RegistryInstancePlugin extends GeneratedFoldInvocationPlugin {
    /**
     * Needed to turn the registry object into a constant the graph can hold.
     */
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext receiver, ResolvedJavaMethod method, InvocationPlugin.Receiver unused, ValueNode[] args) {
        // A disabled plugin returns false so the call is parsed as an ordinary invocation.
        if (!receiver.isPluginEnabled(this)) {
            return false;
        }
        // When folding must wait, a replacement is registered that does the same constant
        // substitution later.
        if (receiver.shouldDeferPlugin(this)) {
            receiver.replacePlugin(this, method, args, RegistryInstanceReplacement.instance);
            return true;
        }
        InaccurateProfileRegistry singleton = InaccurateProfileRegistry.instance();
        ConstantNode registry = ConstantNode.forConstant(snippetReflection.forObject(singleton), receiver.getMetaAccess(), receiver.getGraph());
        receiver.push(JavaKind.Object, registry);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        // Identifies this as the plugin for the Fold annotation on
        // InaccurateProfileRegistry.instance.
        return Fold.class;
    }

    RegistryInstancePlugin(GeneratedPluginInjectionProvider parsedProviders) {
        this.snippetReflection = parsedProviders.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
