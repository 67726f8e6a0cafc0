/*
 * Turns a call site, during graph building, into an object constant that refers to the instance
 * AuxiliaryImageProvider.get() returns at that moment, so no lookup happens at run time.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class ProviderReplacement implements PluginReplacementNode.ReplacementFunction {

    /**
     * The class holds no state, so one shared instance serves every replacement.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new ProviderReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        AuxiliaryImageProvider singleton = AuxiliaryImageProvider.get();
        // The injected SnippetReflectionProvider wraps the host object as a JavaConstant that the
        // graph can embed.
        SnippetReflectionProvider snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        ConstantNode constantNode = ConstantNode.forConstant(snippetReflection.forObject(singleton), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, constantNode);
        return true;
    }
}
