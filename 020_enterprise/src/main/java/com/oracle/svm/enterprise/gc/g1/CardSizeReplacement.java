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

/** Replaces an access to {@link G1Constants#cardSize} with a constant. */
final class CardSizeReplacement implements PluginReplacementNode.ReplacementFunction {

    /**
     * The class has no fields, so a single shared instance can be used at every site.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new CardSizeReplacement();

    @Override
    public boolean replace(GraphBuilderContext graphBuilderContext, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> nodeInputList) {
        // The value is taken at graph-building time, and the stamp and inputs do not affect it.
        ConstantNode result = ConstantNode.forConstant(JavaConstant.forInt(G1Constants.cardSize()), graphBuilderContext.getMetaAccess(), graphBuilderContext.getGraph());
        graphBuilderContext.push(JavaKind.Int, result);
        return true;
    }
}
