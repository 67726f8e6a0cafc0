/*
 * Fold invocation plugin that replaces a call with the EnterpriseTruffleSupport singleton as an
 * object constant in the graph being built. When the builder defers the plugin,
 * SingletonReplacement produces the same constant later.
 */
package com.oracle.svm.enterprise.truffle;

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

final class SingletonFoldPlugin extends GeneratedFoldInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    SingletonFoldPlugin(GeneratedPluginInjectionProvider injection) {
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // Returning false leaves the call to be handled as an ordinary invocation.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            // The deferred call is recorded with SingletonReplacement, which later pushes the same
            // constant; returning true marks the call as handled now.
            b.replacePlugin(this, targetMethod, args, SingletonReplacement.INSTANCE);
            return true;
        }

        EnterpriseTruffleSupport feature = EnterpriseTruffleSupport.singleton();
        // The singleton is looked up at build time and embedded as a constant, so the built graph
        // refers to that exact instance.
        ConstantNode constant = ConstantNode.forConstant(snippetReflection.forObject(feature), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, constant);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
