/*
 * Performs the deferred folding of AMD64InterpreterStubs.offsetAbiGp4: when a recorded plugin
 * replacement is processed, replace puts the method's int result on the stack as a constant.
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

/**
 * Replacement function that replaces a call to AMD64InterpreterStubs#offsetAbiGp4() with its
 * constant value.
 */
final class OffsetAbiGp4Function implements PluginReplacementNode.ReplacementFunction {
    /**
     * A single stateless instance shared by every plugin that defers this fold.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new OffsetAbiGp4Function();

    @Override
    public boolean replace(GraphBuilderContext graphBuilderContext, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> args) {
        // The value comes from calling offsetAbiGp4 at replacement time; args are not consulted,
        // and returning true reports the call as replaced.
        ConstantNode value = ConstantNode.forConstant(JavaConstant.forInt(AMD64InterpreterStubs.offsetAbiGp4()), graphBuilderContext.getMetaAccess(), graphBuilderContext.getGraph());
        graphBuilderContext.push(JavaKind.Int, value);
        return true;
    }
}
