package com.oracle.svm.enterprise.gc.g1;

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
 * Replacement that folds the call into the int constant G1Constants.tlabTopOffset(), read once
 * while the graph is built.
 */
final class TlabTopOffsetFunction implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new TlabTopOffsetFunction();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // The offset becomes a ConstantNode of kind Int, pushed in place of the call's result on
        // the builder's stack.
        final ConstantNode node = ConstantNode.forConstant(JavaConstant.forInt(G1Constants.tlabTopOffset()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, node);
        return true;
    }
}
