/*
 * Graph-builder replacement that makes a call yield the current AuxiliaryImageProvider as an
 * object constant. The injected snippet reflection provider converts the host object into a
 * constant.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.JavaKind;

final class ProviderConstantReplacement implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new ProviderConstantReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // The provider is fetched while the graph is built, so the compiled code embeds that
        // instance and does no lookup when it runs.
        AuxiliaryImageProvider provider = AuxiliaryImageProvider.get();
        SnippetReflectionProvider snippetReflection = replacements.getInjectedArgument(SnippetReflectionProvider.class);
        ConstantNode node = ConstantNode.forConstant(snippetReflection.forObject(provider), b.getMetaAccess(), b.getGraph());
        // The value is pushed as an object. The arguments are ignored, and returning true tells
        // the graph builder that the call was replaced.
        b.push(JavaKind.Object, node);
        return true;
    }
}
