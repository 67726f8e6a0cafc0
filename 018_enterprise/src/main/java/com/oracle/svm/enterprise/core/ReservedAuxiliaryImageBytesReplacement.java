/*
 * Supplies the reserved auxiliary image bytes constant for a deferred fold, reading the option
 * when the replacement is applied and pushing it as an object constant, as the fold plugin's
 * direct path does.
 */
package com.oracle.svm.enterprise.core;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.word.UnsignedWord;

final class ReservedAuxiliaryImageBytesReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * Stateless instance shared with the fold plugin's deferral call.
     */
    static PluginReplacementNode.ReplacementFunction instance = new ReservedAuxiliaryImageBytesReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        UnsignedWord reservedAuxiliaryImageBytes = DebugOptions.getReservedAuxiliaryImageBytes();
        ConstantNode valueNode = ConstantNode.forConstant(
                        injection.getInjectedArgument(SnippetReflectionProvider.class).forObject(reservedAuxiliaryImageBytes),
                        b.getMetaAccess(),
                        b.getGraph());
        b.push(JavaKind.Object, valueNode);
        return true;
    }
}
