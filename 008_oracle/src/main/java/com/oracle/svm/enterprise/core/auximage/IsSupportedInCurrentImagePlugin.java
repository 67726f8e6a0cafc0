/*
 * Folds each call to the no-argument method isSupportedInCurrentImage into a constant 1 or 0
 * during graph building, taken from InstalledCodeHandle.isSupportedInCurrentImage. Deferred
 * folding goes to SupportedReplacement.FUNCTION, and getSource ties the plugin to @Fold.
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

final class IsSupportedInCurrentImagePlugin extends GeneratedFoldInvocationPlugin {
    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // A disabled plugin returns false, so the call stays as written.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, SupportedReplacement.FUNCTION);
            return true;
        }
        // Evaluated when the graph is built, so the compiled code carries that result as a fixed
        // int: true becomes 1 and false becomes 0.
        ConstantNode foldResult = ConstantNode.forConstant(
                JavaConstant.forInt(InstalledCodeHandle.isSupportedInCurrentImage() ? 1 : 0),
                b.getMetaAccess(),
                b.getGraph());
        b.push(JavaKind.Int, foldResult);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    IsSupportedInCurrentImagePlugin() {
        super("isSupportedInCurrentImage", new Type[0]);
    }
}
