/*
 * Graph-builder plugin that folds every call to getMarkWordOffset into an int constant taken from
 * ObjectHeaderInfo.getMarkWordOffset() during graph building. It needs no
 * SnippetReflectionProvider, since the result is a primitive. When deferral is requested, the call
 * goes to MarkWordOffsetFunction.FUNCTION instead.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

final class MarkWordOffsetPlugin extends GeneratedFoldInvocationPlugin {

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, MarkWordOffsetFunction.FUNCTION);
            return true;
        }

        return doExecute(b, args);
    }

    static boolean doExecute(GraphBuilderContext b, ValueNode[] args) {
        // The arguments are ignored, so folding always succeeds.
        ConstantNode node = ConstantNode.forConstant(JavaConstant.forInt(ObjectHeaderInfo.getMarkWordOffset()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, node);
        return true;
    }

    MarkWordOffsetPlugin() {
        super("getMarkWordOffset");
    }
}
