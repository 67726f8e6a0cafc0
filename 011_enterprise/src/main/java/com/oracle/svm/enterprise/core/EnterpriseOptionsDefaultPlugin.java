/*
 * Replaces each matched call with a constant computed during the build, so the compiled code holds
 * neither a call nor an option lookup; when the plugin is disabled, execute returns false and the
 * call stays.
 */
package com.oracle.svm.enterprise.core;

import java.lang.reflect.Type;

import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Folds calls to EnterpriseOptions.useCompressedReferences() into an int constant, the form
 * bytecode gives booleans.
 */
final class EnterpriseOptionsDefaultPlugin extends GeneratedFoldInvocationPlugin {

    EnterpriseOptionsDefaultPlugin() {
        // Matches the parameterless method useCompressedReferences.
        super("useCompressedReferences", new Type[]{});
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // Example: true yields the constant 1 and false yields 0.
        int value = EnterpriseOptions.useCompressedReferences() ? 1 : 0;
        b.push(JavaKind.Int, ConstantNode.forConstant(JavaConstant.forInt(value), b.getMetaAccess(), b.getGraph()));
        return true;
    }
}
