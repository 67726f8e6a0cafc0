/*
 * Folds a string-inlining query into an int constant: 1 when
 * HybridSingleton.couldUseStringInlining() is true at replacement time, and 0 otherwise.
 */
package com.oracle.svm.enterprise.core.hybrid;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

final class StringInliningFlagReplacement implements PluginReplacementNode.ReplacementFunction {

    static PluginReplacementNode.ReplacementFunction FUNCTION = new StringInliningFlagReplacement();

    @SuppressWarnings("unused")
    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> arguments) {
        // The flag is encoded as an int and pushed with JavaKind.Int, so the folded call must
        // return int. No argument is read, and the method always returns true.
        ConstantNode resultValue = ConstantNode.forConstant(JavaConstant.forInt(HybridSingleton.couldUseStringInlining() ? 1 : 0), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, resultValue);
        return true;
    }
}
