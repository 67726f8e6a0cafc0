/*
 * Intrinsifies ImageSupport.isSupportedInCurrentImage() at graph-building time. The answer is
 * computed when replace runs and pushed as a constant, so the built graph holds no call and later
 * optimizations can fold branches that depend on it.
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
 * Replacement function that intrinsifies
 * {@link com.oracle.svm.enterprise.core.auximage.ImageSupport#isSupportedInCurrentImage()}.
 */
final class ImageSupportedReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * The class has no fields, so one instance is shared by every call site it is registered for.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new ImageSupportedReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // Boolean results travel as int on the bytecode stack, so true is pushed as 1 and false as
        // 0, and the node is built with JavaKind.Int.
        ConstantNode iscs = ConstantNode.forConstant(JavaConstant.forInt(ImageSupport.isSupportedInCurrentImage() ? 1 : 0), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, iscs);
        return true;
    }
}
