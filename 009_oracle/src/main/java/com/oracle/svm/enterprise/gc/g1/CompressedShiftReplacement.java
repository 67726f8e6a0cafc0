/*
 * Supplies the replacement function that a PluginReplacementNode calls to turn a call into a
 * constant node holding HeapLayout's compressed reference shift, pushed onto the graph builder's
 * stack.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class CompressedShiftReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * One shared instance serves every call, because the class holds no state of its own.
     */
    static PluginReplacementNode.ReplacementFunction instance = new CompressedShiftReplacement();

    // Replaces the call with the compressed reference shift as an int constant.
    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp stamp, NodeInputList<ValueNode> args) {
        // The shift is read while the graph is being built, so its value at that moment is fixed
        // into the graph, and args is never read.
        ValueNode replacement = ConstantNode.forConstant(JavaConstant.forInt(HeapLayout.getCompressedReferenceShift()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, replacement);
        // Returning true tells the graph builder that the call has been handled by the constant
        // just pushed.
        return true;
    }
}
