/*
 * Folds a call into an int constant while the graph is being built. When the replacement runs, it
 * reads G1CommittedMemoryProvider.getCompressedReferenceShift() at that moment, wraps the value in
 * a ConstantNode of the current graph, and pushes it as the call's result.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

final class CompressedReferenceShiftFunction implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new CompressedReferenceShiftFunction();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> args) {
        // The arguments and stamp are ignored, so every call site gets the same shift; returning
        // true reports the call as replaced.
        ConstantNode value = ConstantNode.forConstant(JavaConstant.forInt(G1CommittedMemoryProvider.getCompressedReferenceShift()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, value);
        return true;
    }
}
