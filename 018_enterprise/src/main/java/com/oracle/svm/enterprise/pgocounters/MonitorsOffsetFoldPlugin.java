package com.oracle.svm.enterprise.pgocounters;

import java.lang.annotation.Annotation;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.compiler.api.replacements.Fold;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugin;

/**
 * Folds PgoInstrumentationSupport.getMonitorsCountersOffset() into an int constant read at build
 * time, so the offset is fixed in the compiled code.
 */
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
        // Deferral hands the call to MonitorsOffsetReplacement.FUNCTION instead of reading the
        // offset now.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, MonitorsOffsetReplacement.FUNCTION);
            return true;
        }
        ConstantNode offset = ConstantNode.forConstant(JavaConstant.forInt(PgoInstrumentationSupport.getMonitorsCountersOffset()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, offset);
        return true;
    }
}
