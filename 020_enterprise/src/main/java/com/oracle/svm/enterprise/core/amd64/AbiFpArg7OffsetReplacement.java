/*
 * Folds a call to AMD64InterpreterStubs.offsetAbiFpArg7 into an int constant during graph
 * building, with the method's value taken as the graph is built. FUNCTION holds the one shared
 * instance; replace disregards args and returnStamp and always reports success.
 */
package com.oracle.svm.enterprise.core.amd64;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

final class AbiFpArg7OffsetReplacement implements PluginReplacementNode.ReplacementFunction {

    static PluginReplacementNode.ReplacementFunction FUNCTION = new AbiFpArg7OffsetReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp returnStamp, NodeInputList<ValueNode> args) {
        ConstantNode result = ConstantNode.forConstant(JavaConstant.forInt(AMD64InterpreterStubs.offsetAbiFpArg7()), b.getMetaAccess(), b.getGraph());
        // The constant stands in for the call's int result on the parser stack.
        b.push(JavaKind.Int, result);
        return true;
    }
}
