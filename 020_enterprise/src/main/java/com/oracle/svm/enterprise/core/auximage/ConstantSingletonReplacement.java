/*
 * Graph-builder replacement that makes a call yield the auxiliary image heap singleton as an
 * object constant. The injected snippet reflection provider turns the host object into a constant.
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

final class ConstantSingletonReplacement implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new ConstantSingletonReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // The singleton is looked up while the graph is built, so the compiled code embeds that
        // one instance and does no lookup when it runs.
        AuxiliaryImageHeapImpl heapImpl = AuxiliaryImageHeapImpl.singleton();
        SnippetReflectionProvider snippetReflection = replacements.getInjectedArgument(SnippetReflectionProvider.class);
        ConstantNode node = ConstantNode.forConstant(snippetReflection.forObject(heapImpl), b.getMetaAccess(), b.getGraph());
        // The value is pushed as an object. The call arguments are not used, and returning true
        // marks the call as replaced.
        b.push(JavaKind.Object, node);
        return true;
    }
}
