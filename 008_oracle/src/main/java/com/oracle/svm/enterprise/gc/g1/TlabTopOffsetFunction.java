/*
 * Replaces a call with the int constant from G1Constants.tlabTopOffset(), read while the graph is
 * built. The value is pushed as a ConstantNode in the builder's graph, serving as the call's
 * result.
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

final class TlabTopOffsetFunction implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new TlabTopOffsetFunction();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // The value is captured when the graph is built. No argument is read, so the replacement
        // always succeeds.
        final ConstantNode node = ConstantNode.forConstant(JavaConstant.forInt(G1Constants.tlabTopOffset()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, node);
        return true;
    }
}
