/*
 * Replaces each call to the parameterless getMarkWordOffset with an int constant taken from
 * HeapState.getMarkWordOffset() during graph building. A deferred call goes to
 * MarkWordOffsetFunction.
 */
package com.oracle.svm.enterprise.gc.g1;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

final class MarkWordOffsetPlugin extends GeneratedFoldInvocationPlugin {
    MarkWordOffsetPlugin() {
        super("getMarkWordOffset", new Type[0]);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        // A disabled plugin returns false so the call is compiled normally.
        if (!b.isPluginEnabled(this)) return false;
        // Deferral is checked first, so the offset is never read for a deferred call.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, MarkWordOffsetFunction.FUNCTION);
            return true;
        }
        // The offset comes from a static accessor, so no receiver check is needed; the int is
        // embedded at each call site.
        ConstantNode tlabOffset = ConstantNode.forConstant(JavaConstant.forInt(HeapState.getMarkWordOffset()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, tlabOffset);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
