/*
 * Turns a deferred call to DebugOptions.useRuntimeDebugInfo into an int constant, 1 when the
 * option is true and 0 when false, read at the moment the replacement is applied.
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

final class UseRuntimeDebugInfoReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * One stateless instance is enough, since replace uses only its arguments.
     */
    static PluginReplacementNode.ReplacementFunction instance = new UseRuntimeDebugInfoReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // Int kind stands in for boolean on the bytecode stack, and a primitive constant needs no
        // snippet reflection.
        ConstantNode valueNode = ConstantNode.forConstant(
                        JavaConstant.forInt(DebugOptions.useRuntimeDebugInfo() ? 1 : 0),
                        b.getMetaAccess(),
                        b.getGraph());
        b.push(JavaKind.Int, valueNode);
        return true;
    }
}
