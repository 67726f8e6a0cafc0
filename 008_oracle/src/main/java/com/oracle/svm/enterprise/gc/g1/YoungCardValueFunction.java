/*
 * Replaces a call with the int constant returned by G1Constants.youngCardValue() during graph
 * building. The value is pushed as a ConstantNode owned by the builder's graph, in place of the
 * call's result.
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

final class YoungCardValueFunction implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new YoungCardValueFunction();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // The value is frozen at graph-building time. The arguments and return stamp are ignored
        // and true is returned unconditionally.
        final ConstantNode node = ConstantNode.forConstant(JavaConstant.forInt(G1Constants.youngCardValue()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, node);
        return true;
    }
}
