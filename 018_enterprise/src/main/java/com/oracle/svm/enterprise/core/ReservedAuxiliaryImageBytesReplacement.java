package com.oracle.svm.enterprise.core;

import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.api.replacements.SnippetReflectionProvider;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.PluginReplacementNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.word.UnsignedWord;

/**
 * Deferred form of ReservedAuxiliaryImageBytesFoldPlugin that produces the same constant.
 */
final class ReservedAuxiliaryImageBytesReplacement implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction instance = new ReservedAuxiliaryImageBytesReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        UnsignedWord reservedAuxiliaryImageBytes = DebugOptions.getReservedAuxiliaryImageBytes();
        // The UnsignedWord is embedded as an object constant via snippet reflection, so the push
        // kind must be Object.
        ConstantNode valueNode = ConstantNode.forConstant(
                        injection.getInjectedArgument(SnippetReflectionProvider.class).forObject(reservedAuxiliaryImageBytes),
                        b.getMetaAccess(),
                        b.getGraph());
        b.push(JavaKind.Object, valueNode);
        return true;
    }
}
