/*
 * Folds calls to ProfilingState.singleton() into an object constant for the singleton obtained
 * while compiling, and pushes it onto the builder stack in place of the call. A builder that
 * requests deferral gets ProfilingStateSingletonReplacement instead, which does the same work
 * later. A disabled plugin leaves the call untouched.
 */
package com.oracle.svm.enterprise.profiling;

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

final class ProfilingStateSingletonPlugin extends GeneratedFoldInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    ProfilingStateSingletonPlugin(GeneratedPluginInjectionProvider injection) {
        // Binds the plugin to the no-argument method singleton.
        super("singleton");
        snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext builder, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (builder.isPluginEnabled(this)) {
            if (builder.shouldDeferPlugin(this)) {
                builder.replacePlugin(this, method, args, ProfilingStateSingletonReplacement.FUNCTION);
                return true;
            }
            ProfilingState singleton = ProfilingState.singleton();
            // The host object is wrapped as a JavaConstant and added to the current graph as a
            // constant node.
            ConstantNode c = ConstantNode.forConstant(snippetReflection.forObject(singleton), builder.getMetaAccess(), builder.getGraph());
            builder.push(JavaKind.Object, c);
            return true;
        }
        // Returning false tells the builder to emit the original invoke.
        return false;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
