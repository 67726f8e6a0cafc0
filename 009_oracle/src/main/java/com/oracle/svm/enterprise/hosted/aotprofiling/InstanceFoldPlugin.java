/*
 * Graph-builder plugin that replaces a call to CollectedProfiles.instance() with a constant object
 * node holding the hosted CollectedProfiles instance. If the builder defers the plugin, the work
 * is handed to InstanceReplacement instead.
 */
package com.oracle.svm.enterprise.hosted.aotprofiling;

import java.lang.annotation.Annotation;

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

final class InstanceFoldPlugin extends GeneratedFoldInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    InstanceFoldPlugin(GeneratedPluginInjectionProvider injection) {
        // The provider is taken once from the injection, at construction.
        snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {

        // Returning false leaves the call as an ordinary invoke.
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        if (b.shouldDeferPlugin(this)) {
            /*
             * The folding is deferred to InstanceReplacement.
             */
            b.replacePlugin(this, targetMethod, args, InstanceReplacement.replacement);
            return true;
        } else {
            // The instance is read while the graph is being built. It is wrapped as a JavaConstant
            // and pushed as the call's Object result.
            final CollectedProfiles instance = CollectedProfiles.instance();
            ConstantNode node = ConstantNode.forConstant(snippetReflection.forObject(instance), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Object, node);
            return true;
        }
    }
}
