/*
 * Folds each call to the no-argument method getByteArrayBaseOffset into an int constant while a
 * graph is built, using the value UnsafeOffsets.getByteArrayBaseOffset yields for the current
 * object layout. execute has three outcomes: decline, defer through ByteArrayBaseOffsetFunction,
 * or fold in place. getSource links the plugin to @Fold.
 */
package com.oracle.svm.enterprise.core.auximage;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;

final class ByteArrayBaseOffsetPlugin extends GeneratedFoldInvocationPlugin {
    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver unsafe, ValueNode[] args) {
        // Returning false leaves the invocation in the graph as an ordinary call.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, ByteArrayBaseOffsetFunction.FUNCTION);
            return true;
        }
        // The value is read at build time and becomes a constant node in the current graph, which
        // is pushed as the call's int result.
        ConstantNode foldResult = ConstantNode.forConstant(
                JavaConstant.forInt(UnsafeOffsets.getByteArrayBaseOffset()),
                b.getMetaAccess(),
                b.getGraph());
        b.push(JavaKind.Int, foldResult);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    ByteArrayBaseOffsetPlugin() {
        super("getByteArrayBaseOffset", new Type[0]);
    }
}
