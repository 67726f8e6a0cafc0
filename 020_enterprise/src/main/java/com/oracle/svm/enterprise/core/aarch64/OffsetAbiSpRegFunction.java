/*
 * Carries out the deferred form of folding offsetAbiSpReg: when a recorded plugin replacement is
 * later processed, replace pushes that method's int result as a constant in place of the call.
 */
package com.oracle.svm.enterprise.core.aarch64;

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
 * Replacement function that replaces a call to AArch64InterpreterStubs#offsetAbiSpReg() with its
 * constant value.
 */
final class OffsetAbiSpRegFunction implements PluginReplacementNode.ReplacementFunction {
    /**
     * One shared, stateless instance that plugins pass to replacePlugin.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new OffsetAbiSpRegFunction();

    @Override
    public boolean replace(GraphBuilderContext graphBuilderContext, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> args) {
        // The offset is read when replace runs, not when the replacement was recorded; args go
        // unused because offsetAbiSpReg is called without arguments, and returning true reports
        // the call as replaced.
        ConstantNode value = ConstantNode.forConstant(JavaConstant.forInt(AArch64InterpreterStubs.offsetAbiSpReg()), graphBuilderContext.getMetaAccess(), graphBuilderContext.getGraph());
        graphBuilderContext.push(JavaKind.Int, value);
        return true;
    }
}
