/*
 * When the graph builder meets a call to InaccurateProfileRegistry.instance(), this plugin looks
 * the registry up in the building process and pushes it as an object constant instead of the call.
 * If the builder defers plugins, it hands the same work to RegistryInstanceReplacement.
 */
package com.oracle.svm.enterprise.hosted.pgo;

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

// Folds calls to InaccurateProfileRegistry.instance() into a constant.
final class RegistryInstancePlugin extends GeneratedFoldInvocationPlugin {
    /**
     * Wraps the host-side registry object as a compiler constant; it is taken from the injected
     * providers in the constructor.
     */
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext receiver, ResolvedJavaMethod method, InvocationPlugin.Receiver unused, ValueNode[] args) {
        // Returning false leaves the invocation unhandled, so the original call stays in the
        // graph.
        if (!receiver.isPluginEnabled(this)) {
            return false;
        }
        // When deferring, the builder records RegistryInstanceReplacement to do the fold later,
        // and returning true marks the call as handled.
        if (receiver.shouldDeferPlugin(this)) {
            receiver.replacePlugin(this, method, args, RegistryInstanceReplacement.instance);
            return true;
        }
        // The lookup runs now, during graph building, so the built code pushes an Object constant
        // and contains no call.
        InaccurateProfileRegistry singleton = InaccurateProfileRegistry.instance();
        ConstantNode registry = ConstantNode.forConstant(snippetReflection.forObject(singleton), receiver.getMetaAccess(), receiver.getGraph());
        receiver.push(JavaKind.Object, registry);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    RegistryInstancePlugin(GeneratedPluginInjectionProvider parsedProviders) {
        this.snippetReflection = parsedProviders.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
