/*
 * Folds calls to haveAssertions into an int constant while a graph is built, evaluating the method
 * once in the compiler's process. execute either folds directly or, when deferral is requested,
 * records HaveAssertionsReplacement, which later runs the same doExecute.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Folds {@link PersistedRuntimeCodeInstaller#haveAssertions} into an int constant (1 for true, 0 for false).
 */
final class HaveAssertionsPlugin extends GeneratedFoldInvocationPlugin {

    HaveAssertionsPlugin() {
        super("haveAssertions");
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        // Returning false leaves the call unfolded.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, HaveAssertionsReplacement.FUNCTION);
            return true;
        }
        return doExecute(b, args);
    }

    static boolean doExecute(GraphBuilderContext b, ValueNode[] args) {
        // The boolean becomes an Int constant: true gives 1 and false gives 0.
        int haveAssertions = PersistedRuntimeCodeInstaller.haveAssertions() ? 1 : 0;
        JavaKind kind = JavaKind.Int;
        JavaConstant constant = JavaConstant.forInt(haveAssertions);
        ConstantNode foldedNode = ConstantNode.forConstant(constant, b.getMetaAccess(), b.getGraph());

        b.push(kind, foldedNode);
        return true;
    }
}
