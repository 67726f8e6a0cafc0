/*
 * Graph-builder plugin for the no-argument @Fold method getByteArrayBaseOffset. When the plugin is
 * enabled, it either defers by registering ByteArrayBaseOffsetReplacement.FUNCTION or replaces the
 * call with an int constant holding the byte array base offset from UnsafeAccess. When the plugin
 * is disabled, it returns false and the call stays an ordinary invocation.
 */
package com.oracle.svm.enterprise.core.auximage;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

final class ByteArrayBaseOffsetPlugin extends GeneratedFoldInvocationPlugin {
    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, method, args, ByteArrayBaseOffsetReplacement.FUNCTION);
            return true;
        }
        // Evaluated while the graph is built, so the constant reflects the object layout seen at
        // that point.
        ConstantNode replacementNode = ConstantNode.forConstant(JavaConstant.forInt(UnsafeAccess.getByteArrayBaseOffset()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, replacementNode);
        return true;
    }

    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    ByteArrayBaseOffsetPlugin() {
        super("getByteArrayBaseOffset", new Type[]{});
    }
}
