/*
 * Folds calls to HybridState.couldUseStringInlining() into a constant. It does so directly, or
 * through CouldUseStringInliningReplacement.FUNCTION when the builder asks for deferral.
 */
package com.oracle.svm.enterprise.core.hybrid;

import java.lang.reflect.Type;

import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

final class CouldUseStringInliningPlugin extends GeneratedFoldInvocationPlugin {
    CouldUseStringInliningPlugin() {
        super("couldUseStringInlining", new Type[]{});
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, CouldUseStringInliningReplacement.FUNCTION);
            return true;
        }
        return doExecute(b, args);
    }

    static boolean doExecute(GraphBuilderContext b, ValueNode[] args) {
        // The boolean is pushed as an int, 1 for true and 0 for false, because booleans occupy int
        // slots on the bytecode stack. The options it reads are fixed on the build host, so this
        // folding always succeeds.
        ConstantNode node = ConstantNode.forConstant(JavaConstant.forInt(HybridState.couldUseStringInlining() ? 1 : 0), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, node);
        return true;
    }
}
