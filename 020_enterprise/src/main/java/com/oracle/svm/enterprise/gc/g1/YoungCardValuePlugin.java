/*
 * Replaces each call to the parameterless youngCardValue with an int constant from
 * G1Constants.youngCardValue() during graph building. A deferred call goes to
 * YoungCardValueFunction.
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

final class YoungCardValuePlugin extends GeneratedFoldInvocationPlugin {
    YoungCardValuePlugin() {
        super("youngCardValue", new Type[0]);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        // A disabled plugin returns false and leaves an ordinary call.
        if (!b.isPluginEnabled(this)) return false;
        // Deferral is checked first, so the value is never read for a deferred call.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, YoungCardValueFunction.FUNCTION);
            return true;
        }
        // The value is read once per call site; whatever int youngCardValue() returns is embedded
        // there as a constant.
        ConstantNode tlabOffset = ConstantNode.forConstant(JavaConstant.forInt(G1Constants.youngCardValue()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, tlabOffset);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
