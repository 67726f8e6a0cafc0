/*
 * Folds a call into an int constant only when the graph builder sees its helper argument as a
 * constant: the helper object is recovered through SnippetReflectionProvider, and the int from its
 * allocateStubDataSize() is pushed where the call's result would go. Otherwise the call stays in
 * the graph.
 */
package com.oracle.svm.enterprise.core.aarch64;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

/**
 * Replaces the call with the constant int value of the helper's allocateStubDataSize(), if the
 * helper argument is a constant.
 */
final class StubDataSizeFunction implements PluginReplacementNode.ReplacementFunction {

    /**
     * One shared instance serves every call, because the class keeps no state of its own.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new StubDataSizeFunction();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> args) {
        // The first argument is the 'InterpreterStubsHelper'.
        if (args.get(0).isConstant()) {
            // The injected SnippetReflectionProvider maps the constant back to the live helper
            // object, so its method can run during graph building.
            AArch64InterpreterStubs.InterpreterStubsHelper helper = replacements.getInjectedArgument(SnippetReflectionProvider.class).asObject(AArch64InterpreterStubs.InterpreterStubsHelper.class, args.get(0).asJavaConstant());
            assert helper != null;
            ConstantNode retVal = ConstantNode.forConstant(JavaConstant.forInt(helper.allocateStubDataSize()), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Int, retVal);
            return true;
        }
        // For a non-constant helper, returning false reports that no replacement was made and
        // leaves the call unchanged.
        return false;
    }
}
