/*
 * Invocation plugin for the method named singleton on AuxiliaryImageHeapImpl that folds each call
 * into a constant object node holding the current singleton. If the builder asks for the plugin to
 * be deferred, the call is passed to ConstantSingletonReplacement.FUNCTION so the fold can happen
 * later. Otherwise the singleton is fetched, turned into a constant through the injected
 * SnippetReflectionProvider and pushed as the call's result.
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

final class AuxiliaryImageHeapSingletonPlugin extends GeneratedFoldInvocationPlugin {

    /**
     * Taken from the injection provider at construction and used to wrap the host object as a
     * JavaConstant that the graph can hold.
     */
    private final SnippetReflectionProvider snippetReflection;

    AuxiliaryImageHeapSingletonPlugin(GeneratedPluginInjectionProvider injection) {
        super("singleton");
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // Returning false leaves the call in place when this plugin is switched off for the
        // current builder.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, ConstantSingletonReplacement.FUNCTION);
            return true;
        }
        // The object is fetched while the graph is being built, so its identity is fixed into the
        // resulting code.
        AuxiliaryImageHeapImpl constant = AuxiliaryImageHeapImpl.singleton();
        ConstantNode constantNode = ConstantNode.forConstant(snippetReflection.forObject(constant), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, constantNode);
        return true;
    }
}
