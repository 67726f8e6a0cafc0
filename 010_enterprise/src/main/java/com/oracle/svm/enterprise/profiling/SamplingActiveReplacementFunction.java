/*
 * Deferred form of SamplingActiveFoldPlugin: it calls ProfilingFeature.isSamplingActive() when the
 * postponed replacement is applied and pushes 1 or 0 as an int constant. The folded value is
 * therefore the one current at replacement time, not at first parse.
 */
package com.oracle.svm.enterprise.profiling;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class SamplingActiveReplacementFunction implements PluginReplacementNode.ReplacementFunction {
    /**
     * One stateless instance, shared by every deferred replacement through replacePlugin.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new SamplingActiveReplacementFunction();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> nodes) {
        boolean value = ProfilingFeature.isSamplingActive();
        ConstantNode node = ConstantNode.forConstant(JavaConstant.forInt(value ? 1 : 0), b.getMetaAccess(), b.getGraph());

        b.push(JavaKind.Int, node);
        return true;
    }
}
