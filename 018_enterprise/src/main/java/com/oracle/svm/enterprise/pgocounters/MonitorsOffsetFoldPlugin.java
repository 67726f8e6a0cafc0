/*
 * Folds a call into an int constant holding PgoInstrumentationSupport.getMonitorsCountersOffset().
 * It defers through MonitorsOffsetReplacement.FUNCTION when the builder requests it and returns
 * false when the plugin is disabled. It needs no SnippetReflectionProvider, since a primitive int
 * becomes a JavaConstant directly.
 */
package com.oracle.svm.enterprise.pgocounters;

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

final class MonitorsOffsetFoldPlugin extends GeneratedFoldInvocationPlugin {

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
            b.replacePlugin(this, targetMethod, args, MonitorsOffsetReplacement.FUNCTION);
            return true;
        }
        // The offset is computed once during graph building and pushed as JavaKind.Int, so the
        // graph carries the value read at this point rather than a call.
        ConstantNode offset = ConstantNode.forConstant(JavaConstant.forInt(PgoInstrumentationSupport.getMonitorsCountersOffset()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, offset);
        return true;
    }
}
