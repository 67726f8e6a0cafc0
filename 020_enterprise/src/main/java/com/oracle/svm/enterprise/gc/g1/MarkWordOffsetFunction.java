/*
 * Replaces a call with an int constant while a graph is being built. replace reads
 * HeapState.getMarkWordOffset() and pushes the value onto the builder's stack as the call's
 * result.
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

final class MarkWordOffsetFunction implements PluginReplacementNode.ReplacementFunction {

    /**
     * One shared instance is enough because the class has no fields to keep state in.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new MarkWordOffsetFunction();

    @Override
    public boolean replace(GraphBuilderContext graphBuilderContext, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> nodeInputList) {
        // No input is read, so any argument the call carries has no effect on the constant that is
        // produced.
        ConstantNode markWordOffset = ConstantNode.forConstant(JavaConstant.forInt(HeapState.getMarkWordOffset()), graphBuilderContext.getMetaAccess(), graphBuilderContext.getGraph());
        // The pushed node becomes the call's int result, and true reports that the replacement
        // took place.
        graphBuilderContext.push(JavaKind.Int, markWordOffset);
        return true;
    }

}
