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
 * Replacement that turns the call into the int constant G1Constants.logOfHeapRegionGrainBytes(),
 * fixed once the graph is built.
 */
final class LogOfHeapRegionGrainBytesFunction implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new LogOfHeapRegionGrainBytesFunction();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // Being a log, the value is a shift count; for example 20 stands for regions of 1 << 20
        // bytes.
        final ConstantNode node = ConstantNode.forConstant(JavaConstant.forInt(G1Constants.logOfHeapRegionGrainBytes()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, node);
        return true;
    }
}
