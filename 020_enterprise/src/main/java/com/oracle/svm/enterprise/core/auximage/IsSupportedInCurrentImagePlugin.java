/*
 * Invocation plugin that folds the no-argument isSupportedInCurrentImage check into a constant
 * while graphs are built. A disabled plugin returns false, so nothing is replaced. A deferred call
 * is handed to SupportedInCurrentImageReplacement.FUNCTION. Otherwise the current result of
 * ImageSupport.isSupportedInCurrentImage is pushed as the int 1 or 0.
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

final class IsSupportedInCurrentImagePlugin extends GeneratedFoldInvocationPlugin {
    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, method, args, SupportedInCurrentImageReplacement.FUNCTION);
            return true;
        }
        // Evaluated when the call site is folded, so an already built graph keeps the value from
        // that moment.
        ConstantNode replacementNode = ConstantNode.forConstant(JavaConstant.forInt(ImageSupport.isSupportedInCurrentImage() ? 1 : 0), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, replacementNode);
        return true;
    }

    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    IsSupportedInCurrentImagePlugin() {
        super("isSupportedInCurrentImage", new Type[]{});
    }
}
