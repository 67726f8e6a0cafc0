/*
 * Folds HybridSingleton.couldUseStringInlining into a constant during graph building, or defers to
 * StringInliningFlagReplacement.FUNCTION when the builder asks for deferral. It needs no injected
 * provider because the result is a primitive.
 */
package com.oracle.svm.enterprise.core.hybrid;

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

/**
 * Intrinsify calls to {@link HybridSingleton#couldUseStringInlining} during graph building.
 */
final class StringInliningFoldPlugin extends GeneratedFoldInvocationPlugin {
    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    StringInliningFoldPlugin() {
        // Matches the parameterless couldUseStringInlining method.
        super("couldUseStringInlining", new Type[0]);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, StringInliningFlagReplacement.FUNCTION);
            return true;
        }

        // The boolean is encoded as the int 1 or 0; for example, the option on and the economy
        // configuration off gives 1.
        ValueNode node = ConstantNode.forConstant(JavaConstant.forInt(HybridSingleton.couldUseStringInlining() ? 1 : 0), b.getMetaAccess(), b.getGraph());
        // Pushed with int kind, the form in which the graph builder carries booleans.
        b.push(JavaKind.Int, node);
        return true;

    }
}
