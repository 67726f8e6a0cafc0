/*
 * Turns a call into a compile-time int constant: replace reads offsetAbiFpArg6() from
 * AArch64InterpreterStubs while the graph is being built, then pushes that value as a constant
 * node where the call's result would go.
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
 * Replaces the call with the constant int value of
 * {@link AArch64InterpreterStubs#offsetAbiFpArg6()}.
 */
final class FpArg6OffsetFunction implements PluginReplacementNode.ReplacementFunction {

    /**
     * One shared instance serves every call, because the class keeps no state and ignores the
     * call's arguments.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new FpArg6OffsetFunction();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> args) {
        ConstantNode retVal = ConstantNode.forConstant(JavaConstant.forInt(AArch64InterpreterStubs.offsetAbiFpArg6()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, retVal);
        // Returns true on every path, which reports the call as replaced.
        return true;
    }
}
