package com.oracle.svm.enterprise.core.auximage;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.PluginReplacementNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;

/**
 * Folds the call into the int number of bytes covered by one code entry under the current
 * CodeEntryLayout.
 */
final class CodeInfoFunctions implements PluginReplacementNode.ReplacementFunction {

    static PluginReplacementNode.ReplacementFunction FUNCTION = new CodeInfoFunctions();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // The value comes from CodeEntryLayout.current at graph build time, so a later layout
        // change is not seen by already built graphs.
        ConstantNode constantNode = ConstantNode.forConstant(JavaConstant.forInt(CodeEntryLayout.current.bytesCoveredByEntry()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, constantNode);
        return true;
    }
}
