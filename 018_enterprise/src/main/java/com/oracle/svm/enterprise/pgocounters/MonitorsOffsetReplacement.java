/*
 * A plugin replacement that pushes the monitor counters offset as an int constant.
 * getMonitorsCountersOffset guarantees the offset is 0, so compiled code always sees 0.
 */
package com.oracle.svm.enterprise.pgocounters;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class MonitorsOffsetReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * Stateless and shared across call sites.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new MonitorsOffsetReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp invokeReturnStamp, NodeInputList<ValueNode> args) {
        // The value is read when the graph is built. If the offset were non-zero,
        // VMError.guarantee would stop the build inside getMonitorsCountersOffset.
        ConstantNode node = ConstantNode.forConstant(JavaConstant.forInt(PgoInstrumentationSupport.getMonitorsCountersOffset()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, node);
        return true;
    }
}
