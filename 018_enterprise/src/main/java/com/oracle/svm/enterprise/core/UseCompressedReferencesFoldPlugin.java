/*
 * Folds each call of useCompressedReferences into an int constant read from DebugOptions in the
 * image builder, and needs no injected arguments. When the context defers, the shared
 * UseCompressedReferencesReplacement instance takes the call instead.
 */
package com.oracle.svm.enterprise.core;

import java.lang.annotation.Annotation;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;

/**
 * Replaces calls to useCompressedReferences with a constant; it needs no injected arguments.
 */
final class UseCompressedReferencesFoldPlugin extends GeneratedFoldInvocationPlugin {
    /**
     * False leaves the call unfolded when the plugin is disabled. Both other paths return true.
     */
    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, UseCompressedReferencesReplacement.instance);
            return true;
        }

        // The boolean is pushed as JavaKind.Int, 1 for true and 0 for false, because the JVM holds
        // booleans as ints. For example, if the option is on, the graph gets the constant 1.
        ConstantNode valueNode = ConstantNode.forConstant(
                        JavaConstant.forInt(DebugOptions.useCompressedReferences() ? 1 : 0),
                        b.getMetaAccess(),
                        b.getGraph());
        b.push(JavaKind.Int, valueNode);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
