/*
 * Turns a deferred call into an int constant, 1 when ImageSupport.isSupportedInCurrentImage()
 * holds at the moment the replacement runs and 0 otherwise, through one shared stateless instance.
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
 * Deferred form of IsSupportedInCurrentImagePlugin: pushes whether auxiliary images are supported
 * in the current image, as an int.
 */
final class SupportedInCurrentImageReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * The class has no fields, so this single instance serves every replaced call.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new SupportedInCurrentImageReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> args) {
        // The check runs when the replacement is applied, not when the class loads, and the
        // boolean becomes 1 or 0 because the value is pushed as an int.
        ConstantNode value = ConstantNode.forConstant(JavaConstant.forInt(ImageSupport.isSupportedInCurrentImage() ? 1 : 0), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, value);
        // True tells the builder the call is replaced; stamp and args are not used.
        return true;
    }
}
