/*
 * Replaces each call to the parameterless getByteArrayBaseOffset with an int constant taken from
 * GcRuntime.getByteArrayBaseOffset() while the graph is built, so no call is left behind. If the
 * builder asks to defer, the call is handed to ByteArrayBaseOffsetFunction to be folded later.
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

final class ByteArrayBaseOffsetPlugin extends GeneratedFoldInvocationPlugin {
    ByteArrayBaseOffsetPlugin() {
        super("getByteArrayBaseOffset", new Type[0]);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        // Returning false leaves the invocation as it is, so it is compiled as an ordinary call.
        if (!b.isPluginEnabled(this)) return false;
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, ByteArrayBaseOffsetFunction.FUNCTION);
            return true;
        }
        // The value is read once for each call site during building; a result of, say, 16 becomes
        // an int constant node 16 that stands in for the call's return value.
        final ConstantNode offsetNode = ConstantNode.forConstant(JavaConstant.forInt(GcRuntime.getByteArrayBaseOffset()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, offsetNode);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
