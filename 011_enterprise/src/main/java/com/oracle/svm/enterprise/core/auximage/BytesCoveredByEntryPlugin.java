/*
 * Folds calls to bytesCoveredByEntry into an int constant while a graph is built, using the value
 * the method returns in the compiler's process. execute folds at once via doExecute or, when the
 * context asks to defer, records BytesCoveredByEntryReplacement, whose replace later runs the same
 * doExecute.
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
 * Folds {@link PersistedContinuationSupport.PersistedContinuationEntry#bytesCoveredByEntry()} into an int constant.
 */
final class BytesCoveredByEntryPlugin extends GeneratedFoldInvocationPlugin {

    BytesCoveredByEntryPlugin() {
        super("bytesCoveredByEntry");
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        // Returning false leaves the call as an ordinary invocation.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, BytesCoveredByEntryReplacement.FUNCTION);
            return true;
        }
        return doExecute(b, args);
    }

    static boolean doExecute(GraphBuilderContext b, ValueNode[] args) {
        int bytesCoveredByEntry = PersistedContinuationSupport.PersistedContinuationEntry.bytesCoveredByEntry();
        JavaKind kind = JavaKind.Int;
        JavaConstant constant = JavaConstant.forInt(bytesCoveredByEntry);
        ConstantNode foldedNode = ConstantNode.forConstant(constant, b.getMetaAccess(), b.getGraph());

        // The constant is pushed as the invoke's result, replacing the call.
        b.push(kind, foldedNode);
        return true;
    }
}
