/*
 * Replaces a call with a constant node for the PgoInstrumentationSupport singleton while the graph
 * is built. The order of checks in execute matters. A disabled plugin returns false so the call
 * stays as it is, and a deferred one is rewritten through InstanceReplacement.FUNCTION and reports
 * success. Only otherwise is the object looked up and pushed. The injected
 * SnippetReflectionProvider converts that host object into a JavaConstant.
 */
package com.oracle.svm.enterprise.pgocounters;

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
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, InstanceReplacement.FUNCTION);
            return true;
        }
        PgoInstrumentationSupport pgoInstrumentationSupport = PgoInstrumentationSupport.instance();
        // The value is pushed as JavaKind.Object, so the folded method must return a reference;
        // the constant captures the instance present during graph building.
        ConstantNode instanceAsConstant = ConstantNode.forConstant(snippetReflection.forObject(pgoInstrumentationSupport), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, instanceAsConstant);
        return true;
    }
}
