/*
 * Plugin replacement function that turns a call into a fixed int constant: the byte array base
 * offset from UnsafeOffsets, read while the graph is being built. The constant becomes the call's
 * int result on the graph builder's stack, and returning true reports that the replacement was
 * made.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

/**
 * Replaces the call with the byte array base offset as an int constant.
 */
final class ByteArrayBaseOffsetFunction implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new ByteArrayBaseOffsetFunction();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // The offset is fixed into the graph as a literal, so the compiled code does no lookup at
        // run time; the call's arguments and return stamp are ignored.
        ConstantNode baseOffset = ConstantNode.forConstant(JavaConstant.forInt(UnsafeOffsets.getByteArrayBaseOffset()),
                        b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, baseOffset);
        return true;
    }
}
