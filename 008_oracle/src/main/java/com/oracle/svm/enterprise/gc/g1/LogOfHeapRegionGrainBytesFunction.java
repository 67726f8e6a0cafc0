/*
 * Replaces a call with the int constant returned by G1Constants.logOfHeapRegionGrainBytes() at
 * graph-building time. That value is pushed as a ConstantNode in the builder's graph, standing for
 * the call's result.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class LogOfHeapRegionGrainBytesFunction implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new LogOfHeapRegionGrainBytesFunction();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // The value is frozen when the graph is built. Graphs built earlier keep whatever number
        // they saw.
        final ConstantNode node = ConstantNode.forConstant(JavaConstant.forInt(G1Constants.logOfHeapRegionGrainBytes()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, node);
        return true;
    }
}
