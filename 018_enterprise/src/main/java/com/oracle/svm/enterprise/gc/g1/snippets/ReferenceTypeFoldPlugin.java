/*
 * Folds calls to a @Fold method into an object constant that holds the type returned by
 * G1ForeignCalls.getReferenceType. When the graph builder defers the plugin, the call is swapped
 * for ReferenceTypeReplacement, which produces the same constant later.
 */
package com.oracle.svm.enterprise.gc.g1.snippets;

import java.lang.annotation.Annotation;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;

final class ReferenceTypeFoldPlugin extends GeneratedFoldInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    /**
     * The snippet reflection provider is taken once from the injection provider and later used to
     * wrap the resolved type as a constant.
     */
    ReferenceTypeFoldPlugin(GeneratedPluginInjectionProvider injection) {
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // Returning false leaves the call unfolded in the graph.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // A deferred call is recorded with ReferenceTypeReplacement and reported as handled.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, ReferenceTypeReplacement.instance);
            return true;
        }

        // args[0] is the injected-argument slot; if it fails the check, the call is not folded.
        if (!checkInjectedArgument(b, args[0], targetMethod)) {
            return false;
        }
        ResolvedJavaType ret = G1ForeignCalls.getReferenceType(b.getMetaAccess());
        // The resolved type is wrapped as an object constant and pushed as the call's result.
        ConstantNode constantNode = ConstantNode.forConstant(snippetReflection.forObject(ret), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, constantNode);
        return true;
    }
}
