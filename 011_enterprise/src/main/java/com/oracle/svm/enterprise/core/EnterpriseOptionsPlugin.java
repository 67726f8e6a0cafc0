/*
 * Replaces each matched call with a long constant taken during the build, so run-time code carries
 * the reserved auxiliary image size as an immediate value. execute folds at once whenever the
 * plugin is enabled and otherwise returns false so the call stays.
 */
package com.oracle.svm.enterprise.core;

import java.lang.reflect.Type;

import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Folds calls to EnterpriseOptions.getReservedAuxiliaryImageBytes() into the word it returns, as a
 * long constant.
 */
final class EnterpriseOptionsPlugin extends GeneratedFoldInvocationPlugin {

    EnterpriseOptionsPlugin(GeneratedPluginInjectionProvider injection) {
        // Matches the parameterless method getReservedAuxiliaryImageBytes.
        super("getReservedAuxiliaryImageBytes", new Type[]{});
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // rawValue reads the word as a signed long; a size above Long.MAX_VALUE would print as
        // negative, but the constant keeps the same 64 bits.
        long bytes = EnterpriseOptions.getReservedAuxiliaryImageBytes().rawValue();
        b.push(JavaKind.Long, ConstantNode.forConstant(JavaConstant.forLong(bytes), b.getMetaAccess(), b.getGraph()));
        return true;
    }
}
