/*
 * Folds each call to the no-argument method haveAssertions into a constant 1 or 0 while a graph is
 * built, reading AssertionsStatus.haveAssertions at that time. Deferred folding goes to
 * AssertionsReplacement.FUNCTION, and getSource ties the plugin to @Fold.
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

final class HaveAssertionsPlugin extends GeneratedFoldInvocationPlugin {
    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, AssertionsReplacement.FUNCTION);
            return true;
        }
        // The boolean is encoded as an int, 1 for true and 0 for false, because the bytecode
        // operand stack holds booleans as ints; this is also why the push below uses JavaKind.Int.
        ConstantNode foldResult = ConstantNode.forConstant(
                JavaConstant.forInt(AssertionsStatus.haveAssertions() ? 1 : 0),
                b.getMetaAccess(),
                b.getGraph());
        b.push(JavaKind.Int, foldResult);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    HaveAssertionsPlugin() {
        super("haveAssertions", new Type[0]);
    }
}
