/*
 * Folds an intercepted call into an int constant while the graph is being built. When the builder
 * reaches the call, replace evaluates UnsafeAccess.getByteArrayBaseOffset() right then and pushes
 * the result as a constant node instead of emitting an invocation. The call's arguments and return
 * stamp are ignored.
 */
package com.oracle.svm.enterprise.core.auximage;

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
 * Replacement function that folds {@code UnsafeAccess.getByteArrayBaseOffset()} into an int
 * constant.
 */
final class ByteArrayBaseOffsetReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * The class has no fields, so this one instance can serve every call site it is registered
     * for.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new ByteArrayBaseOffsetReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp returnStamp, NodeInputList<ValueNode> args) {
        ConstantNode bao = ConstantNode.forConstant(JavaConstant.forInt(UnsafeAccess.getByteArrayBaseOffset()), b.getMetaAccess(), b.getGraph());
        // The int constant is pushed where the call's result would go on the operand stack, and
        // returning true reports the call as handled.
        b.push(JavaKind.Int, bao);
        return true;
    }
}
