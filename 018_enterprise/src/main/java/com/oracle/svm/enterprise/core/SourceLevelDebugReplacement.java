/*
 * Applies a deferred fold of getSourceLevelDebug, pushing the option as an int constant, 1 for
 * true and 0 for false, exactly as the fold plugin's direct path does.
 */
package com.oracle.svm.enterprise.core;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class SourceLevelDebugReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * Stateless shared instance; the injection provider goes unused because the value is
     * primitive.
     */
    static PluginReplacementNode.ReplacementFunction instance = new SourceLevelDebugReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        ConstantNode valueNode = ConstantNode.forConstant(
                        JavaConstant.forInt(DebugOptions.getSourceLevelDebug() ? 1 : 0),
                        b.getMetaAccess(),
                        b.getGraph());
        b.push(JavaKind.Int, valueNode);
        return true;
    }
}
